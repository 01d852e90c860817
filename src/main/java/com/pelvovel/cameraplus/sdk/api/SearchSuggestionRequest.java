/*
 * Fetches search suggestions for a keyword. It follows the same flow as the search query request
 * but calls the suggest endpoint, and it reads the results from the items part of the generic
 * response.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;

import java.util.List;

/**
 * Search suggestion request class for API client
 * @see CameraPlusClient
 */
public class SearchSuggestionRequest extends BaseRequest<List<SearchSuggestion>> {
    private String keyword;

    public SearchSuggestionRequest(String keyword) {
        this.keyword = keyword;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getSearchSuggestionUrl(keyword));

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<List<SearchSuggestion>> processResponse(Resource<byte[]> rawData, NetworkStatus.Request requestStatus, CameraPlusClient client) {
        GenericResponse<List<SearchSuggestion>> genericResponse = client.convertToGenericResponse(rawData, new TypeToken<GenericResponse<List<SearchSuggestion>>>() {});
        client.processGenericResponse(genericResponse, rawData, requestStatus, true);
        // A SUCCESS status with null items still counts as an error; its code and message come
        // from the parsed body, while a success reports rawData's code.
        if (rawData.getStatus() == Resource.Status.SUCCESS && genericResponse.getItems() != null) {
            return Resource.createSuccess(genericResponse.getItems(), rawData.getCode());
        }
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), null);
    }
}
