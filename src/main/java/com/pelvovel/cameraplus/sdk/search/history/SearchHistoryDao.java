package com.pelvovel.cameraplus.sdk.search.history;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Interface for the search history data access object.
 *
 * @see SearchHistoryEntity
 * @see SearchHistoryDatabase
 * @see SearchHistoryRepository
 */
@Dao
public interface SearchHistoryDao {

    /**
     * suggestion is the primary key, so inserting a known suggestion replaces its row, including
     * score and last_used_on.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SearchHistoryEntity searchHistoryEntity);

    @Query("DELETE FROM search_history")
    void clearSearchHistory();

    /**
     * The newest entries come first. The LiveData emits again whenever search_history changes.
     */
    @Query("SELECT * FROM search_history ORDER BY last_used_on DESC")
    LiveData<List<SearchHistoryEntity>> getSearchHistory();

}
