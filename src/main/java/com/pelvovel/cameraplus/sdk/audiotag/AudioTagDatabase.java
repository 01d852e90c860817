/*
 * Declares the Room database holding only the audio_tag table at schema version 1 and hands out
 * one process-wide instance.
 */
package com.pelvovel.cameraplus.sdk.audiotag;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {AudioTagEntity.class}, version = 1, exportSchema = false)
public abstract class AudioTagDatabase extends RoomDatabase {
    private static volatile AudioTagDatabase instance = null;

    public abstract AudioTagDao audioTagDao();

    // Double-checked locking on the volatile field builds the database at most once. The
    // application context is used so that the singleton does not keep the caller's context alive.
    public static AudioTagDatabase getDatabase(final Context context) {
        if (instance == null) {
            synchronized (AudioTagDatabase.class) {
                if (instance == null) {
                    instance = Room
                            .databaseBuilder(context.getApplicationContext(),
                                    AudioTagDatabase.class,
                                    "audio_tag_database")
                            .build();
                }
            }
        }
        return instance;
    }
}
