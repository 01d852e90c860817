/*
 * Fetches the app configuration for the current API key and folds the server's list of parameter
 * items into one AppConfig, covering video filter settings, CloudFront signing values and the
 * time-travel default.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.config.AppConfig;

import java.util.List;

public class ConfigRequest extends BaseRequest<AppConfig> {

  @NonNull
  @Override
  public RestRequest createRequest(CameraPlusClient client) {
    RestRequest wrapper = new RestRequest();
    wrapper.setUrl(client.getUrlList().getConfigUrl(client.getConfig().getApiKey()));
    return wrapper;
  }

  @NonNull
  @Override
  public Resource<AppConfig> processResponse(Resource<byte[]> resource, NetworkStatus.Request request,
                                      CameraPlusClient client) {
    GenericResponse<List<ConfigResponseItem>> response =
        client.convertToGenericResponse(resource, new TypeToken<GenericResponse<List<ConfigResponseItem>>>() {
        });

    // true lets failures other than 503 put the shared connection state into Error.
    client.processGenericResponse(response, resource, request, true);

    // A transport failure, or a success with no items, returns an error built from the envelope's
    // code and message.
    if (resource.getStatus() == Resource.Status.SUCCESS && response.getItems() != null) {
      AppConfig appConfig = new AppConfig();

      for (ConfigResponseItem configItem : response.getItems()) {
        // FILTER_ON_VIDEO items go to the video config whatever their code, and getParamType()
        // must be non-null.
        if (configItem.getParamType().equals("FILTER_ON_VIDEO")) {
          appConfig.getVideoConfig().setConfigItem(configItem);
        } else {
          // Unknown codes are ignored, and a repeated code overwrites the earlier value.
          // getParamCode() must be non-null, since a switch on a null String throws.
          switch (configItem.getParamCode()) {
            case "private_key_base64":
              appConfig.setCloudFrontPK(configItem.getParamValue());
              break;
            case "keypair_id":
              appConfig.setCloudFrontKeypairId(configItem.getParamValue());
              break;
            case "distribution_domain_name":
              appConfig.setCloudFrontDomain(configItem.getParamValue());
              break;
            case "timetravel_enabled_status":
              // parseBoolean yields true only for "true" in any letter case; anything else,
              // including null, gives false.
              appConfig.setTimeTravelDefaultEnabled(Boolean.parseBoolean(configItem.getParamValue()));
              break;
          }
        }
      }

      return Resource.createSuccess(appConfig, resource.getCode());
    } else {
      return Resource.createError(response.getCode(), response.getMessage(), null);
    }
  }

}
