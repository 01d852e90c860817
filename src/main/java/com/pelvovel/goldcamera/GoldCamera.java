/*
 * Process-wide singleton that wires up the camera SDK platform, its event reporter, the UI library
 * and an AppState, and hands them to the rest of the app. init must run before getInstance, which
 * returns null until then. Each setCredentials overload rebuilds the platform, the UI binding and
 * the AppState from scratch, so objects fetched earlier through the getters are no longer the ones
 * the singleton holds, and in-memory AppState flags start over. A NameNotFoundException from the
 * platform constructor is only logged, and the fields it would have set stay as they were.
 */
package com.pelvovel.goldcamera;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.goldcamera.encoder.VideoEncoder;
import com.pelvovel.goldcamera.event.FirebaseAppEventReporter;
import com.pelvovel.goldcamera.location.LocationLiveData;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import timber.log.Timber;

public class GoldCamera {

    private static GoldCamera instance;
    private boolean credentialsSet;
    private Context context;
    private CameraPlusPlatform platform;
    private AppState appState;
    private boolean crashReportingEnabled;
    private LocationLiveData location;
    private VideoEncoder videoEncoder;

    private GoldCamera(Context context, boolean crashReportingEnabled) {
        this.context = context;
        // The video encoder is loaded once per instance, outside the try block, so it exists even
        // if platform setup fails.
        videoEncoder = new VideoEncoder();
        videoEncoder.load();
        try {
            platform = new CameraPlusPlatform(this.context);
            platform.setEventReporter(new FirebaseAppEventReporter(context));
            CameraPlusUI.init(platform);
            appState = new AppState(this.context, platform.getUserRepository());
            this.crashReportingEnabled = crashReportingEnabled;
            ImageAlbumsUtils.init(this.context);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Calls to this must come after calling init
     */
    public static GoldCamera getInstance() {
        return instance;
    }

    /**
     * Creates the singleton instance using the application context.
     */
    public static void init(Context context, boolean crashReportingEnabled) {
        // Passing the application context keeps the long-lived singleton from referencing an
        // activity; calling init again replaces the instance.
        instance = new GoldCamera(context.getApplicationContext(), crashReportingEnabled);
    }

    public AppState getAppState() {
        return appState;
    }

    public LocationLiveData getLocation() {
        // Built lazily on the first request and cached for later calls.
        if (location == null) {
            location = new LocationLiveData(context, new AndroidPermissionChecker(context));
        }

        return location;
    }

    public CameraPlusPlatform getPlatform() {
        return platform;
    }

    public UserRepository getUserRepository() {
        return platform.getUserRepository();
    }

    public VideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public boolean isCredentialsSet() {
        return credentialsSet;
    }

    public void setCredentials() {
        try {
            this.platform = new CameraPlusPlatform(this.context);
            platform.setEventReporter(new FirebaseAppEventReporter(this.context));
            CameraPlusUI.init(platform);
            // The device id is tagged on crash reports only when crash reporting was enabled at
            // init.
            if (crashReportingEnabled) {
                FirebaseCrashlytics
                        .getInstance()
                        .setCustomKey("device_id", platform.getUserRepository().getUser().getDeviceId());
            }
            appState = new AppState(context, platform.getUserRepository());
            this.platform.setApiCredentials(context);
            // A location source is rebuilt only if one was already handed out; otherwise
            // getLocation creates it on demand.
            if (location != null) {
                location = new LocationLiveData(context, new AndroidPermissionChecker(context));
            }

            // Set only after every step above succeeds; a NameNotFoundException leaves it
            // unchanged.
            credentialsSet = true;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

    public void setCredentials(String rootFile, String room, String token, SdkEnvironment sdkEnvironment) {
        try {
            this.platform = new CameraPlusPlatform(this.context);
            platform.setEventReporter(new FirebaseAppEventReporter(this.context));
            CameraPlusUI.init(platform);
            if (crashReportingEnabled) {
                FirebaseCrashlytics
                        .getInstance()
                        .setCustomKey("device_id", platform.getUserRepository().getUser().getDeviceId());
            }
            appState = new AppState(context, platform.getUserRepository());
            // Differs from the no-argument overload only in passing an explicit root file, room,
            // token and environment to the platform.
            this.platform.setApiCredentials(rootFile, room, token, sdkEnvironment);
            if (location != null) {
                location = new LocationLiveData(context, new AndroidPermissionChecker(context));
            }
            credentialsSet = true;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

}
