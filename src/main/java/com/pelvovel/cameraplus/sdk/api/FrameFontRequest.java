/*
 * Fetches a font file by name as raw bytes. Unlike the AR requests, it turns on response caching,
 * so a repeated request for the same font URL may be answered from the transport's cache.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * Downloads a font file by name and returns the bytes unchanged.
 */
public class FrameFontRequest extends BaseRequest<byte[]> {

    private String fontName;
    private boolean fromS3;

    public FrameFontRequest(String fontName) {
        this(fontName, false);
    }

    public FrameFontRequest(String fontName, boolean fromS3) {
        this.fontName = fontName;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        // Caching lets the transport reuse an earlier answer for the same URL instead of
        // downloading the font again.
        restRequest.setEnableCaching(true);
        restRequest.setUrl(client.getUrlList().getFontFileUrl(fontName, fromS3));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                            CameraPlusClient client) {
        client.processGenericResponse(null, resource, request, false);
        return resource;
    }
}
