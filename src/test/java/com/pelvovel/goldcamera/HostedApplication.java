package com.pelvovel.goldcamera;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.pelvovel.goldcamera.activity.CameraPlusApplication;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's own application as a phone starts it: the platform creates the manifest's content providers
 * (Firebase's and ML Kit's initialisers among them), highest initOrder first, before Application.onCreate.
 * Robolectric creates providers only when asked, so this host part does it first, once per process as a
 * phone does (the libraries keep what their initialisers made in static fields).
 */
public class HostedApplication extends CameraPlusApplication {
    private static boolean providersStarted;

    @Override
    public void onCreate() {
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
