package com.pelvovel.goldcamera.alertbox;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.location.LocationStatus;

/**
 * Merges network, location and loading state with the time-travel flags into the one alert that
 * matters most. Order: poor connection, then the location problem for the check-in in use (the
 * photo's location with time travel, the device's without), then loading.
 */
public class AlertMonitor {

    private final LocationStatus locationStatus;
    private final LiveData<NetworkStatus.ConnectionState> connectionState;
    private final LiveData<LoadingStatus.State> loadingState;
    private final MediatorLiveData<AlertType> alertType = new MediatorLiveData<>();
    private boolean timeTravelOn;
    private boolean noExifLocation;

    public AlertMonitor(LocationStatus locationStatus, NetworkStatus networkStatus,
                        LiveData<LoadingStatus.State> loadingState) {
        this.locationStatus = locationStatus;
        this.connectionState = networkStatus.getConnectionState();
        this.loadingState = loadingState;

        alertType.addSource(locationStatus.getStatus(), status -> updateAlertBoxIfNeeded());
        alertType.addSource(connectionState, state -> updateAlertBoxIfNeeded());
        alertType.addSource(loadingState, state -> updateAlertBoxIfNeeded());
    }

    public void setTimeTravelOn(boolean timeTravelOn) {
        this.timeTravelOn = timeTravelOn;
    }

    public void setNoExifLocation(boolean noExifLocation) {
        this.noExifLocation = noExifLocation;
    }

    /**
     * Publishes the current alert (null for none) if it differs from the last one. Main thread
     * only.
     */
    public void updateAlertBoxIfNeeded() {
        AlertType current = currentAlert();
        if (current != alertType.getValue()) {
            alertType.setValue(current);
        }
    }

    LiveData<AlertType> getAlertType() {
        return alertType;
    }

    private AlertType currentAlert() {
        NetworkStatus.ConnectionState connection = connectionState.getValue();
        LoadingStatus.State loading = loadingState.getValue();
        LocationStatus.Status location = locationStatus.getStatus().getValue();

        if (loading == LoadingStatus.State.SlowConnection
                || connection == NetworkStatus.ConnectionState.NoConnection
                || connection == NetworkStatus.ConnectionState.Error) {
            return AlertType.PoorInternetConnection;
        }
        if (timeTravelOn) {
            if (noExifLocation) {
                return AlertType.NoPhotoLocation;
            }
        } else if (location == LocationStatus.Status.NoPermission) {
            return AlertType.LocationPermissionDenied;
        } else if (location == LocationStatus.Status.LocationOff) {
            return AlertType.LocationServicesOff;
        }
        if (loading == LoadingStatus.State.Loading) {
            return AlertType.FilterLoading;
        }
        return null;
    }
}
