/*
 * Builds a cached request for one frame's AR thumbnail, with the URL taken from the shared UrlList
 * by retailer, campaign and frame id, and hands back the raw bytes after the client's common
 * status handling.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class ARThumbnailRequest extends BaseRequest<byte[]> {
  private FrameInfo frameInfo;
  private boolean fromS3;


  public ARThumbnailRequest(FrameInfo frameInfo) {
    this(frameInfo, false);
  }

  public ARThumbnailRequest(FrameInfo frameInfo, boolean fromS3) {
    this.frameInfo = frameInfo;
    this.fromS3 = fromS3;
  }

  @NonNull
  @Override
  public RestRequest createRequest(CameraPlusClient client) {
    RestRequest wrapper = new RestRequest();
    wrapper.setEnableCaching(true);
    wrapper.setUrl(
        client.getUrlList().getArThumbnailUrl(frameInfo.getRetailerId(),
            frameInfo.getCampaignId(), frameInfo.getId(), fromS3)
    );
    return wrapper;
  }

  @NonNull
  @Override
  public Resource<byte[]> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                   CameraPlusClient client) {
    // The null envelope skips the update-dialog checks, and false means only a 503 code finishes
    // the status request with no connection. Other failures are left for the client's later
    // finish() call, which reports them as success.
    client.processGenericResponse(null, resource, request, false);
    return resource;
  }
}
