/*
 * Declares the version 1 Room database holding the search_history table, with DateConverter
 * registered for Date fields, and hands out one shared instance.
 */
package com.pelvovel.cameraplus.sdk.search.history;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {SearchHistoryEntity.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class SearchHistoryDatabase extends RoomDatabase {

    private static volatile SearchHistoryDatabase instance;

    public abstract SearchHistoryDao searchHistoryDao();

    public static SearchHistoryDatabase getDatabase(final Context context) {
        // Double-checked locking: the volatile field lets later calls skip the lock once built,
        // and the inner check stops two racing threads from each building a database.
        if (instance == null) {
            synchronized (SearchHistoryDatabase.class) {
                if (instance == null) {
                    // Application context keeps the static instance from holding an activity
                    // alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            SearchHistoryDatabase.class, "search_history_database")
                            .build();
                }
            }
        }
        return instance;
    }

}
