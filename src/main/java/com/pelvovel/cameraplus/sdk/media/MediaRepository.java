package com.pelvovel.cameraplus.sdk.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * Remembers which filters were applied to each photo or video the app saved, keyed by the
 * MediaStore id, so later shares, edits and deletes can report them.
 */
public class MediaRepository {
    private static final String PREFERENCES_NAME = "cameraplus_media";

    private final SharedPreferences preferences;
    /**
     * Records read or created in this process. The same instance is handed out every time, so a
     * filter id added to its list shows in later lookups.
     */
    private final Map<Long, MediaData> loaded = new HashMap<>();

    public MediaRepository(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public MediaData addNewMedia(long mediaStoreId, List<String> filterIds) {
        return addNewMedia(mediaStoreId, filterIds, null);
    }

    /**
     * Creates a record with a new unique id, replacing any record the MediaStore id had.
     *
     * @param previousId Id of the record of the media this one was made from, or null.
     */
    public synchronized MediaData addNewMedia(long mediaStoreId, List<String> filterIds, String previousId) {
        MediaData mediaData = new MediaData(UUID.randomUUID().toString(), filterIds, previousId);
        loaded.put(mediaStoreId, mediaData);
        preferences.edit().putString(Long.toString(mediaStoreId), JsonUtil.toJson(mediaData)).apply();
        return mediaData;
    }

    /**
     * @return The record of the MediaStore id, or null when the app never saved one for it.
     */
    public synchronized MediaData getMediaEntity(long mediaStoreId) {
        MediaData mediaData = loaded.get(mediaStoreId);
        if (mediaData == null) {
            String json = preferences.getString(Long.toString(mediaStoreId), null);
            if (json != null) {
                try {
                    mediaData = JsonUtil.fromJson(json, MediaData.class);
                    loaded.put(mediaStoreId, mediaData);
                } catch (JsonSyntaxException e) {
                    Timber.e(e);
                }
            }
        }
        return mediaData;
    }
}
