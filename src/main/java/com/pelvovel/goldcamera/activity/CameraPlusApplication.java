/*
 * Sets up logging, crash reporting, image caching and the GoldCamera singleton when the process
 * starts, and passes the app-wide pause, resume and destroy events from
 * AbstractAppPauseApplication on to the platform's background tasks and the AppState. In onCreate
 * a reporting flag is read from a manifest meta-data boolean and fed to both Crashlytics and
 * GoldCamera.init. GoldCamera.init has to run before the getInstance calls that follow it.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvovel.cameraplus.sdk.tree.PrefixTree;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.http.ConnectionSpeedTask;

import java.util.concurrent.Executors;

import timber.log.Timber;

public class CameraPlusApplication extends AbstractAppPauseApplication {

    private void clearImageDiskCache() {
        Glide.get(this).clearDiskCache();
    }

    @Override
    protected void onAppDestroy() {
        GoldCamera.getInstance().getAppState().onAppDestroyed();
    }

    @Override
    protected void onAppPause() {
        // The null guard skips the call when a pause arrives before GoldCamera has been
        // initialised.
        if (GoldCamera.getInstance() != null) {
            GoldCamera.getInstance().getPlatform().pauseBackgroundTasks();
        }
    }

    @Override
    protected void onAppResume() {
        if (GoldCamera.getInstance() != null) {
            GoldCamera.getInstance().getPlatform().resumeBackgroundTasks();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every Timber log tag is prefixed with "CPSDK.".
        Timber.plant(new PrefixTree("CPSDK."));

        boolean debug = false;
        // If the meta-data lookup throws, for example when the manifest has no meta-data bundle,
        // the error is logged and debug stays false, which leaves crash collection off.
        try {
            ApplicationInfo ai =
                    getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            debug = bundle.getBoolean("com.pelvovel.hdcam.enable_reporting");
        } catch (Exception e) {
            Timber.e(e);
        }

        boolean finalDebug = debug;
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(finalDebug);
        // A builder with no options enables no VM checks and replaces any VM policy set earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);

        // Glide's clearDiskCache must not run on the main thread, so it goes to its own executor;
        // the image disk cache is wiped on every launch.
        Executors.newSingleThreadExecutor().execute(this::clearImageDiskCache);

        GoldCamera.init(this, finalDebug);
        GoldCamera.getInstance().getAppState().onAppStarted();

        // Check connection type
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            Timber.d("Connection type is %s", networkInfo.getTypeName());
        } else {
            Timber.d("Connection type is unknown");
        }

        // Check connection quality
        new ConnectionSpeedTask(null, connectionQuality -> {
            Timber.d("Connection quality is %s", connectionQuality.name());
        }).test();
    }

}
