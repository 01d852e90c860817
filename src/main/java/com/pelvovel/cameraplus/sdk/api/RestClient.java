package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.Map;

/**
 * HTTP transport. Results carry the HTTP status as their code: "200" on success, "503" when there
 * is no connection, and a non-null code on every failure.
 */
public interface RestClient {

    void process(RestRequest request, Resource.Listener<byte[]> listener);

    void uploadFile(String url, File file, Map<String, String> headers, String contentType,
                    Resource.Listener<byte[]> listener);
}
