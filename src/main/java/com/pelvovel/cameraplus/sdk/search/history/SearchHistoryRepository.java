/*
 * Stores searched suggestions in the Room history table on top of the SyncService base class.
 * Public insert converts a suggestion to an entity, stamps the current time and hands it to add,
 * and onEntityAdd performs the DAO write. Clearing is queued on the base executor. History is read
 * as LiveData ordered newest first, and sync has no work to do.
 */
package com.pelvovel.cameraplus.sdk.search.history;

import android.content.Context;

import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.common.SyncService;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Manage search history using Room database.
 */
public class SearchHistoryRepository extends SyncService<SearchHistoryEntity> {

    private static final long SYNC_INTERVAL = 0;

    private SearchHistoryDao searchHistoryDao;

    public SearchHistoryRepository(Context context) {
        // A single-thread executor runs queued tasks one at a time in the order they are
        // submitted.
        super(SYNC_INTERVAL, Executors.newSingleThreadExecutor());
        searchHistoryDao = SearchHistoryDatabase.getDatabase(context).searchHistoryDao();
    }

    private void clearStoredHistory() {
        searchHistoryDao.clearSearchHistory();
    }

    private void insert(SearchHistoryEntity searchHistoryEntity) {
        // Stamped here rather than in toEntity, so each reuse of a suggestion moves it to the top
        // of the newest-first history.
        searchHistoryEntity.setLastUsedOn(new Date());
        add(searchHistoryEntity);
    }

    @WorkerThread
    public void clearSearchHistory() {
        // use executor to run in background worker thread
        getExecutor().execute(this::clearStoredHistory);
    }

    /**
     * Returns at once, because the query runs in the background when the LiveData has an active
     * observer.
     */
    @WorkerThread
    public LiveData<List<SearchHistoryEntity>> getSearchHistory() {
        return searchHistoryDao.getSearchHistory();
    }

    public void insert(SearchSuggestion searchSuggestion) {
        // convert suggestion into search history entity
        insert(SearchHistoryEntity.toEntity(searchSuggestion));
    }

    @Override
    protected void onEntityAdd(SearchHistoryEntity searchHistoryEntity) {
        // Blocking write that must run off the main thread, since the database builder does not
        // allow main-thread queries.
        searchHistoryDao.insert(searchHistoryEntity);
    }

    @Override
    protected void sync() {

    }

}
