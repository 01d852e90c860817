package com.pelvovel.cameraplus.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Index of the files the SDK caches for each frame (properties, images, renders, AR assets).
 * When a checkin brings a frame that changed on the server after its files were written, those
 * files are deleted so they are fetched and rendered again. Shared files (fonts, date stamps) are
 * recorded under frame id 0, which no frame has.
 */
public class CacheRepository {
    private static final String PREFERENCES_NAME = "cameraplus_cache_index";

    /**
     * Kept in preferences so files cached in an earlier run can still be found when their frame
     * changes.
     */
    private final SharedPreferences preferences;
    /**
     * File path to "frameId:content", mirrored from preferences.
     */
    private final Map<String, String> entries = new HashMap<>();
    // Deleting files must not block the network callback that brings the checkin.
    private final Executor executor = Executors.newSingleThreadExecutor();

    public CacheRepository(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                entries.put(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    private static String entryValue(int frameId, CacheContent content) {
        return frameId + ":" + content;
    }

    private static int frameIdOf(String entryValue) {
        return Integer.parseInt(entryValue.substring(0, entryValue.indexOf(':')));
    }

    /**
     * Records that path holds cached content of the frame. Callers call this on every hit as well
     * as on every save; the entry is written only when it is new or changed. The extra argument
     * carries nothing yet; every caller passes null.
     */
    public synchronized void addOrUpdateCache(int frameId, CacheContent content, String path, Object extra) {
        String value = entryValue(frameId, content);
        if (!value.equals(entries.get(path))) {
            entries.put(path, value);
            preferences.edit().putString(path, value).apply();
        }
    }

    /**
     * Deletes the cached files of every frame in the checkin whose server modification time is
     * later than the file's, then calls back (on a background thread) with the deleted paths.
     * Files of frames not in the checkin are kept: time travel and search still use them.
     */
    public void removeAllOldCaches(Checkin checkin, Callback<List<String>> callback) {
        executor.execute(() -> {
            List<String> removed = removeOutdated(collectLastModified(checkin));
            if (!removed.isEmpty()) {
                Timber.d("Removed %d outdated cache files", removed.size());
            }
            callback.onComplete(removed);
        });
    }

    private static Map<Integer, Long> collectLastModified(Checkin checkin) {
        Map<Integer, Long> lastModified = new HashMap<>();
        List<FrameInfo> frames = new ArrayList<>();
        if (checkin.getGlobalFrameInfoList() != null) {
            frames.addAll(checkin.getGlobalFrameInfoList());
        }
        if (checkin.getPois() != null) {
            for (PointOfInterest poi : checkin.getPois()) {
                if (poi.getFrameInfoList() != null) {
                    frames.addAll(poi.getFrameInfoList());
                }
            }
        }
        for (FrameInfo frameInfo : frames) {
            Long known = lastModified.get(frameInfo.getId());
            if (known == null || known < frameInfo.getLastModified()) {
                lastModified.put(frameInfo.getId(), frameInfo.getLastModified());
            }
        }
        return lastModified;
    }

    private synchronized List<String> removeOutdated(Map<Integer, Long> lastModified) {
        List<String> removed = new ArrayList<>();
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : new ArrayList<>(entries.entrySet())) {
            Long frameModified = lastModified.get(frameIdOf(entry.getValue()));
            if (frameModified == null) {
                continue;
            }
            File file = new File(entry.getKey());
            // A file already gone is dropped from the index as well.
            if (!file.exists() || file.lastModified() < frameModified) {
                if (file.exists() && !file.delete()) {
                    continue;
                }
                entries.remove(entry.getKey());
                editor.remove(entry.getKey());
                removed.add(entry.getKey());
            }
        }
        editor.apply();
        return removed;
    }
}
