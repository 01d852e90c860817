/*
 * Builds the JSON body and POST request that registers this device and app with the backend, and
 * turns the reply into a Resource. The constructor stores the optional location and the time zone.
 * createRequest then reads the install time, makes one Signature, copies device, app and config
 * values into the fields through populate, and serializes the whole object with the client's Gson
 * as the body. The same Signature supplies the body's nonce and timestamp and the request headers.
 * processResponse parses the raw bytes into a GenericResponse and reports success only when its
 * data part is present.
 */
package com.pelvovel.cameraplus.sdk.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RegisterUserRequest extends BaseRequest<RegisterUserResponse> {
    /**
     * Milliseconds and offset are literal text, not pattern letters, so every formatted date ends
     * in .000+0000; the offset is only true because the formatter is switched to UTC before use.
     */
    private static final String INSTALL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.000+0000";

    @SerializedName("devicetype")
    private String deviceType;
    @SerializedName("device_model")
    private String deviceModel;
    @SerializedName("device_os")
    private String deviceOS;
    @SerializedName("hwId")
    private String hardwareId;
    @SerializedName("app_ver")
    private String appVersion;
    @SerializedName("app_id")
    private int appId;
    @SerializedName("ad_id")
    private String adId;
    @SerializedName("install_date")
    private String installDate;
    @SerializedName("app_installer_id")
    private String appInstallerId;
    @SerializedName("device_manufacturer")
    private String deviceManufacturer;
    /**
     * Serialized as a nested object whose keys are the field names fullName, type and regToken,
     * all filled in populate.
     */
    private Data data;
    private String bundle;
    @SerializedName("apikey")
    private String apiKey;
    /**
     * Nonce and timestamp are copied from the same Signature whose values also go into the
     * headers.
     */
    private String nonce;
    private long timestamp;
    private String platform;
    /**
     * Latitude and longitude stay 0.0 when the constructor gets no location.
     */
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lng")
    private double longitude;
    private String city;
    private String state;
    private String country;
    @SerializedName("timezone")
    private String timeZone;

    private static class Data {
        String fullName;
        String type;
        String regToken;
    }

    public RegisterUserRequest(@Nullable GeoLocation geoLocation) {
        // With a null location, latitude and longitude keep 0.0 and city, state and country stay
        // null.
        if (geoLocation != null) {
            latitude = geoLocation.getLatitude();
            longitude = geoLocation.getLongitude();
            city = geoLocation.getCity();
            state = geoLocation.getState();
            country = geoLocation.getCountry();
        }
        // Set in every case from the device default zone, as a zone ID such as America/New_York.
        timeZone = TimeZone.getDefault().getID();
    }

    /**
     * Must run before the body is serialized in createRequest; it builds a new Data each time, so
     * a repeated call replaces earlier values rather than merging them.
     */
    private void populate(AppInfo appInfo, ClientConfig clientConfig, final Signature signature) {
        this.hardwareId = appInfo.getHardwareId();
        this.deviceType = appInfo.getDeviceType();
        this.deviceOS = appInfo.getDeviceOS();
        this.appVersion = appInfo.getAppVersion();
        this.appId = appInfo.getAppId();
        this.appInstallerId = appInfo.getAppInstallerId();
        this.deviceModel = appInfo.getDeviceModel();
        this.deviceManufacturer = appInfo.getDeviceManufacturer();
        this.adId = appInfo.getAdId();
        this.data = new Data();
        this.data.type = appInfo.getDataType();
        this.data.regToken = appInfo.getNotificationToken();
        this.data.fullName = appInfo.getDeviceName();
        this.bundle = clientConfig.getBundle();
        this.apiKey = clientConfig.getApiKey();
        this.nonce = signature.getNonce();
        this.timestamp = signature.getTimestamp();
        this.platform = clientConfig.getPlatform();
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        Context context = client.getApplicationContext();
        // firstInstallTime is epoch milliseconds; formatting it in UTC is what makes the literal
        // +0000 in the pattern correct.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            DateFormat installDateFormat = new SimpleDateFormat(INSTALL_DATE_FORMAT);
            installDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            installDate = installDateFormat.format(new Date(packageInfo.firstInstallTime));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // One Signature per request, shared by the body and the headers so both carry the same
        // nonce and timestamp.
        Signature signature = new Signature(client.getConfig().getApiSecret());
        populate(client.getAppInfo(), client.getConfig(), signature);
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getUserRegistrationUrl());
        // Serialization happens after populate, so the JSON includes every field set above.
        restRequest.setBody(client.getGson().toJson(this));
        restRequest.setHeaders(client.createHeaders(signature));
        restRequest.setMethod(RestRequest.Method.POST);

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<RegisterUserResponse> processResponse(Resource<byte[]> rawData, NetworkStatus.Request requestStatus, CameraPlusClient client) {
        GenericResponse<RegisterUserResponse> genericResponse = client.convertToGenericResponse(rawData, new TypeToken<GenericResponse<RegisterUserResponse>>() { });
        client.processGenericResponse(genericResponse, rawData, requestStatus, true);
        // Success needs both a SUCCESS raw status and non-null data; if either is missing, the
        // error carries the body's code, its message and whatever data it has.
        if (rawData.getStatus() == Resource.Status.SUCCESS && genericResponse.getData() != null) {
            return Resource.createSuccess(genericResponse.getData(), genericResponse.getCode());
        }
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), genericResponse.getData());
    }
}
