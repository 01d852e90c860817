package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * Trades the current session for a new one, reporting where and when the app was last used. The
 * body is this object serialized and is signed like registration.
 */
public class RefreshTokenRequest extends BaseRequest<RefreshTokenResponse> {

    private String sessionId;
    @SerializedName("lat")
    private Double latitude;
    @SerializedName("lng")
    private Double longitude;
    private String city;
    private String state;
    private String country;
    private String lastUsedAt;
    @SerializedName("apikey")
    private String apiKey;
    private String nonce;
    private long timestamp;

    /**
     * Coordinates are left out of the body when the location is not set.
     */
    public RefreshTokenRequest(String sessionId, @Nullable GeoLocation geoLocation, String lastUsedAt) {
        this.sessionId = sessionId;
        this.lastUsedAt = lastUsedAt;
        if (geoLocation != null) {
            if (geoLocation.isLocationSet()) {
                latitude = geoLocation.getLatitude();
                longitude = geoLocation.getLongitude();
            }
            city = geoLocation.getCity();
            state = geoLocation.getState();
            country = geoLocation.getCountry();
        }
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        // The same Signature fills the body and the header, as in RegisterUserRequest.
        Signature signature = new Signature(client.getConfig().getApiSecret());
        apiKey = client.getConfig().getApiKey();
        nonce = signature.getNonce();
        timestamp = signature.getTimestamp();

        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getRefreshTokenUrl());
        restRequest.setBody(client.getGson().toJson(this));
        restRequest.setHeaders(client.createHeaders(signature));
        restRequest.setMethod(RestRequest.Method.POST);
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<RefreshTokenResponse> processResponse(Resource<byte[]> rawData, NetworkStatus.Request requestStatus, CameraPlusClient client) {
        GenericResponse<RefreshTokenResponse> genericResponse = client.convertToGenericResponse(rawData, new TypeToken<GenericResponse<RefreshTokenResponse>>() { });
        client.processGenericResponse(genericResponse, rawData, requestStatus, true);
        // UserRepository takes only the envelope code "200" as success.
        if (rawData.getStatus() == Resource.Status.SUCCESS && genericResponse.getData() != null) {
            return Resource.createSuccess(genericResponse.getData(), genericResponse.getCode());
        }
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), genericResponse.getData());
    }
}
