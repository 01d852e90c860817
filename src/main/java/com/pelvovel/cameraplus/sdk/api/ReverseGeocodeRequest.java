/*
 * Looks up the address of a coordinate pair. createRequest puts the API key and the coordinates
 * into a GET URL. processResponse unwraps the JSON envelope into an Address, then copies its four
 * fields into a new GeoLocation that also carries the requested coordinates. A failure becomes an
 * error with the envelope's code and message, and so does a successful transport answer whose
 * envelope has no data.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * Asks the server for the address of a coordinate pair. An answer without address fields is still
 * a success; the caller decides what to do with an empty location.
 */
public class ReverseGeocodeRequest extends BaseRequest<GeoLocation> {

    private double latitude;
    private double longitude;

    /**
     * The address fields of the response data.
     */
    private static class Address {
        /**
         * These field names must match the JSON keys of the response data, because the
         * TypeToken-based conversion maps fields by name.
         */
        String address;
        String city;
        String state;
        String country;
    }

    public ReverseGeocodeRequest(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getReverseGeocodeUrl(client.getConfig().getApiKey(), latitude, longitude));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<GeoLocation> processResponse(Resource<byte[]> rawData, NetworkStatus.Request requestStatus, CameraPlusClient client) {
        GenericResponse<Address> genericResponse = client.convertToGenericResponse(rawData, new TypeToken<GenericResponse<Address>>() { });
        client.processGenericResponse(genericResponse, rawData, requestStatus, true);
        if (rawData.getStatus() == Resource.Status.SUCCESS && genericResponse.getData() != null) {
            Address address = genericResponse.getData();
            // The coordinates come from this request, not from the response, so the result places
            // the address at the point asked for even when the address fields are null.
            GeoLocation geoLocation = new GeoLocation();
            geoLocation.setLatitude(latitude);
            geoLocation.setLongitude(longitude);
            geoLocation.setAddress(address.address);
            geoLocation.setCity(address.city);
            geoLocation.setState(address.state);
            geoLocation.setCountry(address.country);
            return Resource.createSuccess(geoLocation, genericResponse.getCode());
        }
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), null);
    }
}
