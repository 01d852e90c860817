package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;

import java.nio.charset.StandardCharsets;

/**
 * Downloads a frame's tb_props file, plain JSON without the envelope, and parses it.
 */
public class FramePropertiesRequest extends BaseRequest<FrameProperties> {

    private FrameInfo frameInfo;
    private boolean fromS3;

    public FramePropertiesRequest(FrameInfo frameInfo, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        // Without a CloudFront key the first URL of a frame with a directory is null; the
        // repository then retries with fromS3.
        restRequest.setUrl(client.getUrlList().getFramePropertiesUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<FrameProperties> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                                     CameraPlusClient client) {
        // A storage file, like frame images: only a 503 changes the connection state, so the
        // expected first failure before the retry is not shown as an error.
        client.processGenericResponse(null, resource, request, false);
        if (resource.getStatus() != Resource.Status.SUCCESS) {
            return Resource.createError(resource.getCode(), resource.getMessage(), null);
        }
        FrameProperties properties;
        try {
            properties = client.getGson().fromJson(new String(resource.getData(), StandardCharsets.UTF_8), FrameProperties.class);
        } catch (JsonSyntaxException exception) {
            properties = null;
        }
        if (properties == null) {
            return Resource.createError("415", "Invalid JSON", null);
        }
        return Resource.createSuccess(properties, resource.getCode());
    }
}
