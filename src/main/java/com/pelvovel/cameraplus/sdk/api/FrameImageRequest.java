/*
 * Builds a cached request for a frame's image, choosing among the frame, filter and sticker URLs
 * from both the frame's content type and the requested one, and returns the raw bytes after shared
 * status handling.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class FrameImageRequest extends BaseRequest<byte[]> {

  private FrameInfo frameInfo;
  private ContentType contentType;
  private boolean fromS3;


  public FrameImageRequest(FrameInfo frameInfo, ContentType contentType) {
    this(frameInfo, contentType, false);
  }

  public FrameImageRequest(FrameInfo frameInfo, ContentType contentType, boolean fromS3) {
    this.frameInfo = frameInfo;
    this.contentType = contentType;
    this.fromS3 = fromS3;
  }

  @NonNull
  @Override
  public RestRequest createRequest(CameraPlusClient client) {
    RestRequest wrapper = new RestRequest();
    wrapper.setEnableCaching(true);

    String url;
    // A frame whose own type is DEFAULT always uses the frame-image URL, keyed by retailer,
    // campaign and id, and ignores the contentType argument. Otherwise the argument decides:
    // DEFAULT asks for the filter image and any other value the sticker image, both keyed by
    // directory name and id.
    if (frameInfo.getContentType() == ContentType.DEFAULT) {
      url = client.getUrlList().getFrameImageUrl(frameInfo.getRetailerId(),
          frameInfo.getCampaignId(), frameInfo.getId(), fromS3);
    } else {
      UrlList urlList = client.getUrlList();
      url = contentType == ContentType.DEFAULT
          ? urlList.getFilterImageUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3)
          : urlList.getStickerImageUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3);
    }
    wrapper.setUrl(url);
    return wrapper;
  }

  @NonNull
  @Override
  public Resource<byte[]> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                   CameraPlusClient client) {
    // Only a 503 is reported, as no connection; other failures are not marked as errors here.
    client.processGenericResponse(null, resource, request, false);
    return resource;
  }
}
