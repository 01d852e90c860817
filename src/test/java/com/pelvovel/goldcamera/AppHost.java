package com.pelvovel.goldcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.pelvovel.cameraplus.sdk.render.FrameRenderTaskConsumer;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.context.SplashScreen;
import com.pelvovel.hdcam.standin.StandInServer;
import com.pelvovel.stubs.camera.FakeCameras;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, which a phone and its user would otherwise play: the stand-in backend on the
 * localhost address that the manifest's host setting names, the permissions granted in the intro, the cameras and a location fix.
 */
public final class AppHost {
    /** By the river in Lisbon, where the stand-in backend has places with frames. */
    static final double LATITUDE = 38.7098;
    static final double LONGITUDE = -9.1366;

    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.RECORD_AUDIO};

    /** Crashes on the app's threads, once collectCrashes has run. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    private static StandInServer server;

    private AppHost() {
    }

    /**
     * A crash on a background thread ends the app on a phone; here checkCrashes fails the test with it.
     * Crashlytics hands it on to the default handler it found, which would otherwise be none (and it exits).
     */
    public static void collectCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    /** Fails the test with the first crash collected since the last check. */
    public static void checkCrashes() {
        if (!crashes.isEmpty()) {
            AssertionError crash = new AssertionError("the app crashed", crashes.get(0));
            crashes.clear();
            throw crash;
        }
    }

    /** Starts the backend, installs the cameras and a location, and grants every permission but the denied ones. */
    public static void start(String... denied) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = StandInServer.start(backendPort(app));
        }
        List<String> granted = new ArrayList<>(Arrays.asList(PERMISSIONS));
        granted.removeAll(Arrays.asList(denied));
        shadowOf(app).grantPermissions(granted.toArray(new String[0]));
        FakeCameras.install(app);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * Starts the host and the app from its launcher, as a user does, and returns the camera screen that the
     * intro opens, with its preview showing.
     */
    public static ActivityCamera openCamera() throws IOException {
        start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, next).setup().get();
        if (!idleUntil(() -> "SHOWING".equals(previewPhase(camera)), 20000)) {
            throw new AssertionError("the camera preview did not start");
        }
        return camera;
    }

    /** The phase of the camera screen's preview state, e.g. SHOWING once frames flow. */
    public static String previewPhase(ActivityCamera camera) {
        try {
            Object state = field(field(camera, "previewController"), "previewState");
            return String.valueOf(field(state, "phase"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean renderingDone(FrameRenderer renderer) {
        try {
            if (!((Collection<?>) field(renderer, "highPriorityQueue")).isEmpty()
                    || !((Collection<?>) field(renderer, "normalQueue")).isEmpty()) {
                return false;
            }
            for (FrameRenderTaskConsumer consumer : (FrameRenderTaskConsumer[]) field(renderer, "consumers")) {
                if (consumer.getTaskCount() > 0) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field: for the few states a screen keeps to itself. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The port of the backend address that the manifest's host setting names. */
    private static int backendPort(Application app) {
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return Uri.parse(metaData.getString("com.pelvovel.hdcam.host")).getPort();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void stop() {
        // The app renders frames in the background (the asset preloader, which fetches each frame from the
        // backend before it renders it). A test's app stops that work, as leaving the app does, and lets what is
        // under way end before the next test's app starts, as a phone's process would finish it. Rendering must
        // stay done for a while: between two frames the preloader is fetching, not rendering.
        GoldCamera goldCamera = GoldCamera.getInstance();
        if (goldCamera != null && goldCamera.getPlatform() != null) {
            goldCamera.getPlatform().pauseBackgroundTasks();
            FrameRenderer renderer = goldCamera.getPlatform().getFrameRenderer();
            long end = System.currentTimeMillis() + 10000;
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
                if (!renderingDone(renderer)) {
                    quietSince = System.currentTimeMillis();
                }
                // One message at a time: a screen's timer may post itself again at once.
                for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        stopBackend();
    }

    /** Stops the stand-in backend only, as when the phone loses its connection. */
    public static void stopBackend() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until the condition holds: answers from the backend and the camera arrive on
     * other threads and are handed to the main thread.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the main looper one message at a time until the condition holds, with the looper's clock
     * following real time as a phone's does: the screens post delayed work (check-in after a page
     * settles, recording timers) that a still clock never reaches.
     */
    public static boolean drive(BooleanSupplier condition, long timeoutMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.nanoTime();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }
}
