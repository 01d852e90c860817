/*
 * Fetches the raw bytes of one AR asset. createRequest builds a plain GET from the frame's
 * retailer, campaign and frame ids plus the asset name. processResponse hands the transport's
 * result back as it is, so a failure keeps the code the RestClient set.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * Downloads one asset of an AR scene and returns the bytes unchanged.
 */
public class ARAssetRequest extends BaseRequest<byte[]> {

    private FrameInfo frameInfo;
    private ARAsset asset;
    private boolean fromS3;

    public ARAssetRequest(FrameInfo frameInfo, ARAsset asset) {
        this(frameInfo, asset, false);
    }

    /**
     * fromS3 only reaches the URL list; the two-argument constructor sets it to false.
     */
    public ARAssetRequest(FrameInfo frameInfo, ARAsset asset, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.asset = asset;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getArAssetUrl(frameInfo.getRetailerId(),
                frameInfo.getCampaignId(), frameInfo.getId(), asset.getName(), fromS3));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                            CameraPlusClient client) {
        // The envelope argument is null because the body is raw asset bytes, not a JSON response.
        client.processGenericResponse(null, resource, request, false);
        return resource;
    }
}
