/*
 * Fetches search suggestions for a query through the client, keeps the latest successful list, and
 * reports each outcome both to a per-call listener and, on success only, to a LiveData. On failure
 * the listener gets an error Resource that carries the last successful list, or the initial empty
 * list if none has arrived yet.
 */
package com.pelvovel.cameraplus.sdk.search.suggestions;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.SearchSuggestionRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionsRepository {
    private static final String SUCCESS_CODE = "200";

    private CameraPlusClient client;
    private List<SearchSuggestion> searchSuggestions;
    private MutableLiveData<List<SearchSuggestion>> searchSuggestionsLiveData;

    public SearchSuggestionsRepository(CameraPlusClient client) {
        this.client = client;
        searchSuggestions = new ArrayList<>();
        searchSuggestionsLiveData = new MutableLiveData<>();
        // setValue needs the main thread, so the repository must be constructed there; observers
        // start with the empty list.
        searchSuggestionsLiveData.setValue(searchSuggestions);
    }

    /**
     * On success the listener is notified before the LiveData post is queued. On any other code
     * the stored list and LiveData are left unchanged.
     */
    private void onSuggestionsResult(Resource.Listener listener, Resource<List<SearchSuggestion>> listResource) {
        if (listResource.getCode().equals(SUCCESS_CODE)) {
            searchSuggestions = listResource.getData();
            listener.onUpdate(Resource.createSuccess(listResource.getData(), listResource.getCode()));
            searchSuggestionsLiveData.postValue(searchSuggestions);
        } else {
            // Passing the stored list lets the listener keep showing the last good suggestions
            // after a failed request.
            listener.onUpdate(Resource.createError(listResource.getCode(), listResource.getMessage(), searchSuggestions));
        }
    }

    public List<SearchSuggestion> getSearchSuggestions() {
        return searchSuggestions;
    }

    public LiveData<List<SearchSuggestion>> getSearchSuggestionsLiveData() {
        return searchSuggestionsLiveData;
    }

    public void updateSuggestions(String query, Resource.Listener<List<SearchSuggestion>> listener) {
        client.processRequest(new SearchSuggestionRequest(query), resource -> onSuggestionsResult(listener, resource));
    }
}
