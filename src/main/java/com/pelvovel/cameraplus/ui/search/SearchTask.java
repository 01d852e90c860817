/*
 * Two asynchronous lookups for a query, search results and suggestions, each delivered through a
 * Resource listener.
 */
package com.pelvovel.cameraplus.ui.search;

import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.search.query.SearchQueryResultItem;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;

import java.util.List;

public interface SearchTask {
    void getSearchResult(String query, Resource.Listener<List<SearchQueryResultItem>> listener);
    void getSuggestions(String query, Resource.Listener<List<SearchSuggestion>> listener);
}
