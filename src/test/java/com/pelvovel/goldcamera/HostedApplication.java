package com.pelvovel.goldcamera;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.animation.AnimationUtils;

import androidx.core.content.FileProvider;

import com.pelvovel.goldcamera.activity.CameraPlusApplication;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * The app's own application as a phone starts it: the platform creates the manifest's content providers
 * (Firebase's and ML Kit's initialisers among them), highest initOrder first, before Application.onCreate.
 * Robolectric creates providers only when asked, so this host part does it first, once per process as a
 * phone does (the libraries keep what their initialisers made in static fields). Each test is a new start
 * of the app, with FileProvider's cache of folders empty.
 */
public class HostedApplication extends CameraPlusApplication {
    private static boolean providersStarted;

    @Override
    public void onCreate() {
        // On a phone a crash on any thread ends the app's process; Crashlytics, finding no handler to hand
        // it on to, would end the whole test JVM instead. Here the crash is printed and the test goes on.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        // A new process has a new animation clock. Robolectric starts each test's clock again at 100 ms, but the
        // main thread keeps the animation time that it last read in the test before, and an animation run in
        // frames (a pager's smooth scroll) stands still until the new clock passes it. A read outside a frame
        // sets it to this test's clock.
        AnimationUtils.currentAnimationTimeMillis();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (providersStarted) {
            super.onCreate();
            return;
        }
        providersStarted = true;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = info.providers.clone();
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
