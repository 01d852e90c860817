/*
 * Search task that runs a keyword query only after the suggestions repository confirms the
 * keyword. getSearchResult queues a SmartSearchRunnable on a single background thread; its run
 * asks for suggestions and, on an exact match, queries the query repository and forwards
 * successful results to the caller's listener.
 */
package com.pelvovel.cameraplus.ui.search;

import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.search.query.SearchQueryRepository;
import com.pelvovel.cameraplus.sdk.search.query.SearchQueryResultItem;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestionsRepository;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SmartSearchTask implements SearchTask {

    private SearchSuggestionsRepository suggestionsRepository;
    private SearchQueryRepository queryRepository;
    private Executor executor;

    SmartSearchTask(SearchSuggestionsRepository repository, SearchQueryRepository queryRepository) {
        this.suggestionsRepository = repository;
        this.queryRepository = queryRepository;
        // One thread, so runnables start in submission order; run only issues the suggestions
        // request, so later callbacks run on whatever thread the repositories call back on.
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void getSearchResult(String keyword, Resource.Listener<List<SearchQueryResultItem>> listener) {
        executor.execute(new SmartSearchRunnable(keyword, listener));
    }

    @Override
    public void getSuggestions(String keyword, Resource.Listener<List<SearchSuggestion>> listener) {
        suggestionsRepository.updateSuggestions(keyword, listener);
    }

    /**
     * Queries the keyword only if the suggestions contain it exactly.
     */
    private class SmartSearchRunnable implements Runnable {

        private String keyword;
        private Resource.Listener<List<SearchQueryResultItem>> listener;

        SmartSearchRunnable(String keyword, Resource.Listener<List<SearchQueryResultItem>> listener) {
            this.keyword = keyword;
            this.listener = listener;
        }

        /**
         * Non-success results are dropped, so the listener is never called for them.
         */
        private void onQueryResult(Resource resource) {
            if (resource.getStatus()  == Resource.Status.SUCCESS) {
                listener.onUpdate(Resource.createSuccess((List<SearchQueryResultItem>) resource.getData(), "200"));
            }
        }

        private void onSuggestionsReceived(Resource resource) {
            // A null resource means no query and no callback.
            if (resource == null) {
                return;
            }

            List<SearchSuggestion> list = (List<SearchSuggestion>) resource.getData();
            boolean found = false;

            // Only the suggestion is trimmed: " cat " matches keyword "cat", but keyword "cat "
            // would not match suggestion "cat".
            for (SearchSuggestion suggestion : list) {
                if (suggestion.getSuggestion().trim().equals(keyword)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                queryRepository.querySearchKeyword(keyword, this::onQueryResult);
            }
        }

        @Override
        public void run() {
            getSuggestions(keyword, this::onSuggestionsReceived);
        }
    }
}
