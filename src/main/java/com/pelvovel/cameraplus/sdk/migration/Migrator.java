package com.pelvovel.cameraplus.sdk.migration;

import android.content.Context;
import android.content.SharedPreferences;

import timber.log.Timber;

/**
 * Brings data stored by an earlier SDK version up to the current layout, once per version.
 */
public final class Migrator {
    private static final String PREFERENCES_NAME = "cameraplus_migration";
    private static final String KEY_DATA_VERSION = "data_version";
    /**
     * Layout of the SDK's preferences, files and databases written by this build. Version 0 is an
     * install that never ran the migrator.
     */
    private static final int CURRENT_DATA_VERSION = 1;

    private Migrator() {
    }

    public static void migrateIfNeeded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int dataVersion = preferences.getInt(KEY_DATA_VERSION, 0);
        if (dataVersion < CURRENT_DATA_VERSION) {
            // Version 1 is the first layout, so an install at 0 holds nothing to convert; only the
            // version is recorded, for steps a later layout adds.
            Timber.i("SDK data version %d -> %d", dataVersion, CURRENT_DATA_VERSION);
            preferences.edit().putInt(KEY_DATA_VERSION, CURRENT_DATA_VERSION).apply();
        }
    }
}
