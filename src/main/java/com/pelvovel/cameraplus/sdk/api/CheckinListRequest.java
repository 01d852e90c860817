package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.Date;

/**
 * Asks for the points of interest and frames around a location. With a date it asks the time
 * travel list, which answers with what was on offer at that date. The body is this object
 * serialized, signed like registration.
 */
public class CheckinListRequest extends BaseRequest<Checkin> {

    private String sessionId;
    @SerializedName("lat")
    private Double latitude;
    @SerializedName("lng")
    private Double longitude;
    private String city;
    private String state;
    private String country;
    private Date date;
    @SerializedName("apikey")
    private String apiKey;
    private String nonce;
    private long timestamp;

    public CheckinListRequest(String sessionId, @Nullable GeoLocation geoLocation) {
        this(sessionId, geoLocation, null);
    }

    /**
     * Coordinates are left out of the body when the location is not set, so the server answers
     * with the frames that need no location.
     */
    public CheckinListRequest(String sessionId, @Nullable GeoLocation geoLocation, @Nullable Date date) {
        this.sessionId = sessionId;
        this.date = date;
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
        Signature signature = new Signature(client.getConfig().getApiSecret());
        apiKey = client.getConfig().getApiKey();
        nonce = signature.getNonce();
        timestamp = signature.getTimestamp();

        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(date == null
                ? client.getUrlList().getCheckinListUrl()
                : client.getUrlList().getTimeTravelCheckinList());
        restRequest.setBody(client.getGson().toJson(this));
        restRequest.setHeaders(client.createHeaders(signature));
        restRequest.setMethod(RestRequest.Method.POST);
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<Checkin> processResponse(Resource<byte[]> rawData, NetworkStatus.Request requestStatus, CameraPlusClient client) {
        GenericResponse<CheckinListResponse> genericResponse = client.convertToGenericResponse(rawData, new TypeToken<GenericResponse<CheckinListResponse>>() { });
        client.processGenericResponse(genericResponse, rawData, requestStatus, true);
        // CheckinRepository takes only the envelope code "200" as success.
        if (rawData.getStatus() == Resource.Status.SUCCESS && genericResponse.getData() != null) {
            return Resource.createSuccess(genericResponse.getData().toCheckin(), genericResponse.getCode());
        }
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), null);
    }
}
