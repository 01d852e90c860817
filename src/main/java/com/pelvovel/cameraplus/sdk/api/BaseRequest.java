package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * One API call: builds the HTTP request, then turns the raw bytes the RestClient delivers into a
 * typed Resource. It declares no fields, because some subclasses are serialized as the request
 * body.
 */
public abstract class BaseRequest<T> {

    @NonNull
    public abstract RestRequest createRequest(CameraPlusClient client);

    @NonNull
    public abstract Resource<T> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                                CameraPlusClient client);
}
