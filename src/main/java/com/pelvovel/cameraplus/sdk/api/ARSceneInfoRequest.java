/*
 * Downloads and parses the scene JSON of an AR frame. createRequest builds a GET from the frame's
 * retailer, campaign and frame ids, and processResponse decodes the bytes as UTF-8 JSON into an
 * ARScene. Transport failures keep their code and message but drop the body. A body that is not
 * valid JSON, parses to null or has no asset list becomes error code "415".
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.ar.ARScene;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.nio.charset.StandardCharsets;

/**
 * Downloads an AR frame's scene info file, which names the assets of the scene.
 */
public class ARSceneInfoRequest extends BaseRequest<ARScene> {

    private FrameInfo frameInfo;
    private boolean fromS3;

    public ARSceneInfoRequest(FrameInfo frameInfo) {
        this(frameInfo, false);
    }

    public ARSceneInfoRequest(FrameInfo frameInfo, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getARSceneUrl(frameInfo.getRetailerId(),
                frameInfo.getCampaignId(), frameInfo.getId(), fromS3));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<ARScene> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                             CameraPlusClient client) {
        client.processGenericResponse(null, resource, request, false);
        // A failed download has no scene to parse, so this returns before getData() is read.
        if (resource.getStatus() != Resource.Status.SUCCESS) {
            return Resource.createError(resource.getCode(), resource.getMessage(), null);
        }
        ARScene scene;
        try {
            // An empty body makes Gson return null rather than throw, and the null check below
            // turns that into the same 415 error.
            scene = client.getGson().fromJson(new String(resource.getData(), StandardCharsets.UTF_8), ARScene.class);
        } catch (JsonSyntaxException exception) {
            scene = null;
        }
        // ARAssetRepository iterates the assets, so a scene without an asset list is no scene.
        if (scene == null || scene.getAssets() == null) {
            return Resource.createError("415", "Invalid scene info", null);
        }
        return Resource.createSuccess(scene, resource.getCode());
    }
}
