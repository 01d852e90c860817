package com.pelvovel.cameraplus.sdk.common;

import android.location.Location;

import java.util.Objects;

/**
 * Coordinates plus the address they resolve to. Plain fields only, so Gson can write it (the SDK
 * log includes the checkin as JSON).
 */
public class GeoLocation {
    private double latitude;
    private double longitude;
    private String address;
    private String city;
    private String state;
    private String country;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * A new Location holding these coordinates; never null, so distanceTo works even when no
     * location is set (it then measures from 0,0).
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getState() {
        return state;
    }

    /**
     * True when any of address, city, state or country is filled in.
     */
    public boolean isLocationInfoSet() {
        return !isEmpty(address) || !isEmpty(city) || !isEmpty(state) || !isEmpty(country);
    }

    /**
     * 0,0 means "no location", as MediaStore reports missing coordinates that way.
     */
    public boolean isLocationSet() {
        return latitude != 0 || longitude != 0;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Copies the coordinates. A null location clears them.
     */
    public void setLocation(Location location) {
        latitude = location != null ? location.getLatitude() : 0;
        longitude = location != null ? location.getLongitude() : 0;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setState(String state) {
        this.state = state;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Equal coordinates make equal locations, whatever the address: the reverse geocoder's cache
     * is keyed by coordinates and stores locations after filling in their address.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeoLocation)) {
            return false;
        }
        GeoLocation other = (GeoLocation) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }
}
