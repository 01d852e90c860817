/*
 * Asks the search endpoint for results that match a keyword and unpacks them from the items part
 * of the generic response. createRequest only sets the URL built from the keyword. processResponse
 * parses the raw bytes, passes them to the client's shared response handling, and then returns
 * either the item list or an error.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.search.query.SearchQueryResultItem;

import java.util.List;

/**
 * Search query request class for API client
 * @see CameraPlusClient
 */

public class SearchQueryRequest extends BaseRequest<List<SearchQueryResultItem>> {
    private String keyword;

    public SearchQueryRequest(String keyword) {
        this.keyword = keyword;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getSearchQueryUrl(keyword));

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<List<SearchQueryResultItem>> processResponse(Resource<byte[]> rawData, NetworkStatus.Request requestStatus, CameraPlusClient client) {
        GenericResponse<List<SearchQueryResultItem>> genericResponse = client.convertToGenericResponse(rawData, new TypeToken<GenericResponse<List<SearchQueryResultItem>>>() {});
        client.processGenericResponse(genericResponse, rawData, requestStatus, true);
        // A success reports the code from rawData, not the code in the body; the error branch uses
        // the body's code and message and carries no data.
        if (rawData.getStatus() == Resource.Status.SUCCESS && genericResponse.getItems() != null) {
            return Resource.createSuccess(genericResponse.getItems(), rawData.getCode());
        }
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), null);
    }
}
