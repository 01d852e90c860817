/*
 * Runs keyword searches through the client and keeps the latest successful result list, which it
 * also publishes through LiveData. The one-argument querySearchKeyword records the keyword and, on
 * success, replaces the stored list and posts it to observers. The overload with a listener hands
 * a rebuilt success or error Resource only to that listener, leaving the keyword, list and
 * LiveData untouched. A response counts as a success only when its code string equals "200".
 */
package com.pelvovel.cameraplus.sdk.search.query;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.SearchQueryRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class SearchQueryRepository {
    /**
     * Compared with equals against the response's code string, so only an exact "200" counts as
     * success.
     */
    private static final String SUCCESS_CODE = "200";

    private CameraPlusClient client;
    /**
     * Holds the last successful result list; a new success replaces the reference rather than
     * editing the old list.
     */
    private List<SearchQueryResultItem> searchQueryResultItems;
    private String keyword;

    private MutableLiveData<List<SearchQueryResultItem>> searchResultItemsLiveData;

    public SearchQueryRepository(CameraPlusClient client) {
        this.client = client;
        searchQueryResultItems = new ArrayList<>();
        searchResultItemsLiveData = new MutableLiveData<>();
        // setValue rather than postValue, so observers see the empty list at once; LiveData only
        // accepts setValue on the main thread, so the repository has to be built there.
        searchResultItemsLiveData.setValue(searchQueryResultItems);
    }

    /**
     * On failure only a log line is written, so the stored list and the LiveData keep the previous
     * successful results.
     */
    private void onSearchResult(String query, Resource<List<SearchQueryResultItem>> listResource) {
        if (listResource.getCode().equals(SUCCESS_CODE)) {
            Timber.d("Search query for keyword %s success", query);
            searchQueryResultItems = listResource.getData();
            // postValue can be called from any thread, so this works whatever thread the client
            // delivers the response on.
            searchResultItemsLiveData.postValue(searchQueryResultItems);
        } else {
            Timber.d("Search query for keyword %s failed to execute", query);
        }
    }

    public String getKeyword() {
        return keyword;
    }

    public List<SearchQueryResultItem> getSearchQueryResultItems() {
        return searchQueryResultItems;
    }

    public LiveData<List<SearchQueryResultItem>> getSearchResultItemsLiveData() {
        return searchResultItemsLiveData;
    }

    public void querySearchKeyword(String query) {
        // Stored before the request is sent, so getKeyword returns the latest query even if that
        // search fails or is still pending.
        keyword = query;
        client.processRequest(new SearchQueryRequest(query), resource -> onSearchResult(query, resource));
    }

    /**
     * Unlike the one-argument form, this leaves the keyword, the stored list and the LiveData
     * unchanged; the error Resource it builds carries null data instead of earlier results.
     */
    public void querySearchKeyword(String query, Resource.Listener<List<SearchQueryResultItem>> listener) {
        Objects.requireNonNull(listener, "Listener must be not null!!");
        client.processRequest(new SearchQueryRequest(query), resource -> {
            Resource<List<SearchQueryResultItem>> listResource;
            if (resource.getCode().equals(SUCCESS_CODE)) {
                Timber.d("Search query for keyword %s success with data size: %d", query, resource.getData().size());
                listResource = Resource.createSuccess(resource.getData(), resource.getCode());
            } else {
                Timber.d("Search query for keyword %s failed to execute", query);
                listResource = Resource.createError(resource.getCode(), resource.getMessage(), null);
            }
            listener.onUpdate(listResource);
        });
    }
}
