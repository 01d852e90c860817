/*
 * Turns each BaseRequest into a RestRequest, tracks it with a NetworkStatus.Request, sends it
 * through the RestClient and hands the outcome to the request's processResponse and then to an
 * optional listener. Requests call back into the package-private helpers here to build URLs from
 * the shared UrlList, decode JSON envelopes and apply common status handling. The current
 * ClientConfig gates every call: without both an API key and a secret, a 401 error is delivered
 * and the server is never contacted. setConfig swaps the config and points the same UrlList at the
 * new base URL.
 */
package com.pelvovel.cameraplus.sdk.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.appstate.AppState;
import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class CameraPlusClient {

  private static final String SIGNATURE_KEY = "signature";
  /**
   * An envelope carrying this code makes processGenericResponse call showUpdateDialog(true). Any
   * other code with updateAvailable set calls showUpdateDialog(false).
   */
  private static final String UPDATE_CODE = "102";

  private Context applicationContext;
  private ClientConfig config;
  private UrlList urlList;
  private RestClient client;
  private AppInfo appInfo;

  private NetworkStatus networkStatus;
  private AppState appState;

  public CameraPlusClient(Context context, ClientConfig config, RestClient client, AppInfo appInfo,
                          AwsUrlGenerator awsUrlGenerator, CloudFrontClient cloudFrontClient, NetworkStatus networkStatus,
                          AppState appState) {
    this.applicationContext = context.getApplicationContext();
    this.config = config;
    this.client = client;
    this.appInfo = appInfo;
    this.networkStatus = networkStatus;
    this.appState = appState;
    this.urlList = new UrlList(config.getBaseUrl(), awsUrlGenerator, cloudFrontClient);
  }

  /**
   * The request's own processing runs first, so it can finish the status request with an error
   * before the final finish() here, which then does nothing. The error log checks the raw
   * transport resource, not the processed one, and the listener gets the processed result.
   */
  private void deliverResponse(BaseRequest request, NetworkStatus.Request statusRequest,
                               RestRequest restRequest, Resource.Listener listener,
                               Resource byteListResource) {
    Resource resource = request.processResponse(byteListResource, statusRequest, this);

    if (byteListResource.getStatus() == Resource.Status.ERROR) {
      Timber.e("Request failed: {%s, %s, %s}",
          byteListResource.getCode(), byteListResource.getMessage(), restRequest.getUrl());
    }

    if (listener != null) {
      listener.onUpdate(resource);
    }

    statusRequest.finish();
  }

  AppInfo getAppInfo() {
    return appInfo;
  }

  Context getApplicationContext() {
    return applicationContext;
  }

  ClientConfig getConfig() {
    return config;
  }

  @NonNull
  <T> GenericResponse<T> convertToGenericResponse(@NonNull Resource<byte[]> resource, TypeToken<GenericResponse<T>> type) {
    GenericResponse<T> genericResponse;
    // A missing body is parsed as an empty JSON object instead of failing.
    String json = resource.getData() != null ? new String(resource.getData()) : "{}";
    try {
      genericResponse = JsonUtil.fromJson(json, type.getType());
      // A null parse result falls back to the transport's code and message, so callers never get
      // null.
      if (genericResponse == null) {
        genericResponse = new GenericResponse<>(resource.getCode(), resource.getMessage());
      }
    } catch (JsonSyntaxException exception) {
      // Malformed JSON becomes a 415 "Invalid JSON" envelope instead of an exception.
      genericResponse = new GenericResponse<>("415", "Invalid JSON");
    }
    return genericResponse;
  }

  Map<String, String> createHeaders(Signature signature) {
    Map<String, String> map = new HashMap<>();
    map.put(SIGNATURE_KEY, signature.getValue());
    return map;
  }

  Gson getGson() {
    return JsonUtil.getGson();
  }

  UrlList getUrlList() {
    return urlList;
  }

  void processGenericResponse(@Nullable GenericResponse genericResponse,
                              Resource<byte[]> resource, NetworkStatus.Request request,
                              boolean reportErrors) {
    // The forced-update code takes precedence over the updateAvailable flag. A null envelope or
    // null code skips both checks.
    if (genericResponse != null && genericResponse.getCode() != null) {
      if (genericResponse.getCode().equals(UPDATE_CODE)) {
        appState.showUpdateDialog(true);
      } else if (genericResponse.isUpdateAvailable()) {
        appState.showUpdateDialog(false);
      }
    }
    if (resource.getStatus() != Resource.Status.SUCCESS) {
      // Only code 503 counts as lost connectivity, and getCode() must be non-null for every
      // non-success resource. With reportErrors false, other failures leave the status request
      // unfinished here.
      if (resource.getCode().equals("503")) {
        request.finishWithNoConnection();
      } else if (reportErrors) {
        request.finishWithGeneralError();
      }
    }
  }

  public <T> void processRequest(@NonNull BaseRequest<T> request, @Nullable Resource.Listener<T> listener) {
    RestRequest restRequest = request.createRequest(this);

    NetworkStatus.Request statusRequest = networkStatus.createRequest(restRequest.getUrl());

    // The timer restarts when the transport reports RUNNING, so the measured time covers only the
    // period after that report.
    restRequest.setStatusListener(status -> {
      if (status == RestRequest.Status.RUNNING) {
        statusRequest.start();
      }
    });

    if (config.getApiKey() != null && config.getApiSecret() != null) {
      client.process(restRequest, resource ->
          deliverResponse(request, statusRequest, restRequest, listener, resource)
      );
    } else {
      // The request's processing and the listener get separate error resources, and the processed
      // result is discarded. finish() then reports success only if processResponse has not already
      // finished the status request with an error.
      request.processResponse(Resource.createError("401", "No api credentials set", null), statusRequest, this);
      if (listener != null) {
        listener.onUpdate(Resource.createError("401", "No api credentials set", null));
      }
      statusRequest.finish();
    }
  }

  public void setConfig(ClientConfig config) {
    this.config = config;

    // The existing UrlList is rebased rather than rebuilt, so it keeps the AWS URL generator and
    // CloudFront client given at construction.
    urlList.setBaseUrl(config.getBaseUrl());
  }

}
