/*
 * Checks the choice and ranking of the check-in alerts, using real location, network and loading
 * sources on a bare Activity under a plain Application. Robolectric shadows set the location
 * permission and whether location is on. setUp feeds the sources into an AlertMonitor, and
 * AlertBoxController turns it into a LiveData<AlertBox>. The tests read that value after each
 * change. Poor connection outranks location, which outranks loading. Time travel swaps the device
 * checks for the photo's location. AlertTapHandler maps each alert type to its tap action.
 */
package com.pelvovel.goldcamera.alertbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.location.LocationLiveData;
import com.pelvovel.goldcamera.location.LocationStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Which alert the check-in menus show for a given network, loading, location and time-travel
 * state, and what a tap on each alert does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertsTest {

    /**
     * Each test gets all of these fresh from setUp.
     */
    private Activity activity;
    private LocationLiveData location;
    private LocationStatus locationStatus;
    private NetworkStatus networkStatus;
    private MutableLiveData<LoadingStatus.State> loading;
    private AlertMonitor monitor;
    private LiveData<AlertBox> alertBox;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permission and location are on before the sources are built, so the tests start with no
        // location alert.
        setLocationPermission(true);
        setLocationEnabled(true);
        location = new LocationLiveData(activity, new AndroidPermissionChecker(activity));
        locationStatus = new LocationStatus(new AndroidPermissionChecker(activity), location);
        networkStatus = new NetworkStatus();
        // Loading starts as Done, so no loading alert shows at first.
        loading = new MutableLiveData<>(LoadingStatus.State.Done);
        monitor = new AlertMonitor(locationStatus, networkStatus, loading);
        alertBox = new AlertBoxController(activity, monitor).getAlertBox();
        // Gives alertBox an observer without a lifecycle owner; a LiveData built from other
        // LiveData takes their updates only while it is observed.
        alertBox.observeForever(box -> { });
    }

    @Test
    public void poorConnectionOutranksLocationWhichOutranksLoading() {
        // With every source fine, no alert is shown and the value is null.
        assertNull(alertBox.getValue());

        loading.setValue(LoadingStatus.State.Loading);
        assertAlert(AlertType.FilterLoading, "ic_loading");

        setLocationPermission(false);
        // A permission change is seen only when onActivityResume checks again.
        locationStatus.onActivityResume();
        assertAlert(AlertType.LocationPermissionDenied, "ic_error");

        // SlowConnection is a loading state, yet it gives the connection alert, which ranks above
        // location.
        loading.setValue(LoadingStatus.State.SlowConnection);
        assertAlert(AlertType.PoorInternetConnection, "ic_error");

        // A failed request keeps the connection alert up after loading gave up, until a request
        // succeeds.
        loading.setValue(LoadingStatus.State.Done);
        // The request fails after loading is already Done; idleMainLooper runs the updates posted
        // to the main thread.
        networkStatus.createRequest("/v4/checkin/list").finishWithNoConnection();
        ShadowLooper.idleMainLooper();
        assertAlert(AlertType.PoorInternetConnection, "ic_error");

        // One successful request clears the connection alert, so the permission alert, still
        // denied, comes back.
        networkStatus.createRequest("/v4/checkin/list").finish();
        ShadowLooper.idleMainLooper();
        assertAlert(AlertType.LocationPermissionDenied, "ic_error");

        setLocationPermission(true);
        // Both changes are made before a single resume check; permission granted with location off
        // gives LocationServicesOff.
        setLocationEnabled(false);
        locationStatus.onActivityResume();
        assertAlert(AlertType.LocationServicesOff, "ic_error");

        setLocationEnabled(true);
        locationStatus.onActivityResume();
        assertNull(alertBox.getValue());
    }

    @Test
    public void timeTravelLooksAtThePhotoLocationNotTheDevice() {
        setLocationPermission(false);
        locationStatus.onActivityResume();
        assertAlert(AlertType.LocationPermissionDenied, "ic_error");

        // The test calls updateAlertBoxIfNeeded after each change of these monitor flags.
        monitor.setTimeTravelOn(true);
        monitor.setNoExifLocation(true);
        monitor.updateAlertBoxIfNeeded();
        // With time travel on, the missing photo location replaces the denied device permission.
        assertAlert(AlertType.NoPhotoLocation, "ic_error");

        monitor.setNoExifLocation(false);
        monitor.updateAlertBoxIfNeeded();
        // The photo has a location, so no alert shows even though the device permission is still
        // denied.
        assertNull(alertBox.getValue());

        monitor.setTimeTravelOn(false);
        monitor.updateAlertBoxIfNeeded();
        // With time travel off, the device permission alert returns.
        assertAlert(AlertType.LocationPermissionDenied, "ic_error");
    }

    @Test
    public void tapsReachTheHandlerAndDoTheirAction() {
        AtomicBoolean timeTravelDisabled = new AtomicBoolean();
        // The last argument is the callback the handler runs for NoPhotoLocation; here it only
        // records the call.
        AlertTapHandler handler = new AlertTapHandler(activity, new AndroidPermissionRequester(activity),
                new AndroidPermissionChecker(activity), location, () -> timeTravelDisabled.set(true));

        setLocationPermission(false);
        locationStatus.onActivityResume();
        AlertBox box = alertBox.getValue();
        box.setOnTapListener(handler::handleAlert);

        // First tap asks the system; once asked and refused for good, the app's settings open.
        box.onTapped();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        box.onTapped();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Cleared so the check at the end sees only activities started by the later calls.
        shadowOf(activity).clearNextStartedActivities();

        handler.handleAlert(AlertType.NoPhotoLocation);
        assertTrue(timeTravelDisabled.get());

        // Poor connection is retried by the screens themselves; loading has no action.
        handler.handleAlert(AlertType.PoorInternetConnection);
        handler.handleAlert(AlertType.FilterLoading);
        // Null means neither call started any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Compares both the alert type and the icon's name string of the current box.
     */
    private void assertAlert(AlertType type, String icon) {
        AlertBox box = alertBox.getValue();
        assertEquals(type, box.getAlertType());
        assertEquals(icon, box.getIcon());
    }

    private void setLocationPermission(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Denies both fine and coarse location, so neither can count as granted; granting
            // gives only fine.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void setLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Sets the shadow's flag that location-enabled checks read in place of the device setting.
        shadowOf(locationManager).setLocationEnabled(enabled);
    }
}
