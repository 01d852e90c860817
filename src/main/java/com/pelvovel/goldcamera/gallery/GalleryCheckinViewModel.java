/*
 * Turns a photo's SpaceTimeLocation into display state for the gallery check-in menu. setPhotoInfo
 * derives a place label, a time and date string and whether the time-travel toggle should be
 * hidden, and publishes them with the location through LiveData. The fragment observes these and
 * writes switch changes back through setUseTimeTravel. setPhotoInfo uses postValue, so it may be
 * called off the main thread, while the other setters use setValue and must run on it.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryCheckinViewModel extends CheckinMenuViewModel {

    private MutableLiveData<String> locationText = new MutableLiveData<>();
    private MutableLiveData<String> timeText = new MutableLiveData<>();
    private MutableLiveData<Boolean> useTimeTravel = new MutableLiveData<>();
    private MutableLiveData<Boolean> hideToggle = new MutableLiveData<>();
    private MutableLiveData<Boolean> timeTravelDotVisible = new MutableLiveData<>();
    private MutableLiveData<SpaceTimeLocation> spaceTimeLocation = new MutableLiveData<>();

    /**
     * Shared formatters whose time zone is overwritten on every setPhotoInfo call.
     */
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * Starts with time travel on and the toggle shown, so readers of getValue see non-null values.
     */
    public GalleryCheckinViewModel() {
        useTimeTravel.setValue(true);
        hideToggle.setValue(false);
    }

    public LiveData<String> getLocationText() {
        return locationText;
    }
    
    public LiveData<SpaceTimeLocation> getSpaceTimeLocation() {
        return spaceTimeLocation;
    }

    public LiveData<String> getTimeText() {
        return timeText;
    }

    public LiveData<Boolean> isTimeTravelFeatureDotVisible() {
        return timeTravelDotVisible;
    }

    public void setPhotoInfo(SpaceTimeLocation spaceTimeLocation) {
        // At most two parts are filled. City and state take the first slots, and country is added
        // only while a slot is free. For example, only state and country give "State, Country",
        // and city with state gives "City, State".
        String[] displayParts = new String[2];
        GeoLocation geoLocation = spaceTimeLocation.getGeoLocation();

        // City, State, Country: pick the first two available
        int position = 0;
        if (!StringUtils.isNullOrEmpty(geoLocation.getCity())) {
            displayParts[position++] = geoLocation.getCity();
        }
        if (!StringUtils.isNullOrEmpty(geoLocation.getState())) {
            displayParts[position++] = geoLocation.getState();
        }
        if (position < 2 && !StringUtils.isNullOrEmpty(geoLocation.getCountry())) {
            displayParts[position++] = geoLocation.getCountry();
        }
        // With no names, raw coordinates are shown, and %f prints six decimals in the default
        // locale. Without a set location, a fixed label is used.
        if (position == 0) {
            if (geoLocation.isLocationSet()) {
                locationText.postValue(String.format(Locale.getDefault(), "%f, %f", geoLocation.getLatitude(), geoLocation.getLongitude()));
            } else {
                locationText.postValue("Unknown Location");
            }
        } else if (position < 2) {
            locationText.postValue(displayParts[0]);
        } else {
            locationText.postValue(String.format("%s, %s", displayParts[0], displayParts[1]));
        }

        Date now = spaceTimeLocation.getDate();
        String dateTimeString = "";
        // A null date leaves the string empty. Otherwise both formats use the photo's time zone:
        // short time, then long date.
        if (now != null) {
            timeFormat.setTimeZone(spaceTimeLocation.getTimeZone());
            dateFormat.setTimeZone(spaceTimeLocation.getTimeZone());
            dateTimeString = String.format("%s, %s", timeFormat.format(now), dateFormat.format(now));
        }
        timeText.postValue(dateTimeString);

        // Hide the toggle only when there is neither a place name nor a date
        hideToggle.postValue(StringUtils.isNullOrEmpty(dateTimeString) && position == 0);
        this.spaceTimeLocation.postValue(spaceTimeLocation);
    }

    public void setTimeTravelFeatureDotVisible(boolean isVisible) {
        timeTravelDotVisible.setValue(isVisible);
    }

    public void setToggleVisibility(boolean hide) {
        hideToggle.setValue(hide);
    }

    public void setUseTimeTravel(boolean useTimeTravel) {
        this.useTimeTravel.setValue(useTimeTravel);
    }

    public LiveData<Boolean> shouldHideToggle() {
        return hideToggle;
    }

    public LiveData<Boolean> shouldUseTimeTravel() {
        return useTimeTravel;
    }

    /**
     * getValue cannot be null here, because the constructor sets true and the setter only takes a
     * primitive boolean.
     */
    public void toggleTimeTravel() {
        useTimeTravel.setValue(!useTimeTravel.getValue());
    }
}
