/*
 * Keeps one AppConfig in memory, filled lazily from a JSON file stored through FileDao. When no
 * file can be read, a default AppConfig is used instead. loadConfig sends a ConfigRequest through
 * the client, and its callback, onConfigLoaded, merges part of the server result into that cache
 * and writes the whole cache back to the same file. Because the file always holds the full cache,
 * values not taken from the server survive the rewrite.
 */
package com.pelvovel.cameraplus.sdk.config;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ConfigRequest;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

public class ConfigLoader {

    private CameraPlusClient client;

    private FileDao dao;

    /**
     * Null until getConfigCache first runs, and never null after it.
     */
    private AppConfig configCache;

    private Gson gson;

    private static final String FILENAME = "config.json";


    private static final String PATH = "/config";

    public ConfigLoader(Context context, CameraPlusClient client) {
        this.client = client;
        this.configCache = null;
        this.dao = new FileDao(context, PATH);
        this.gson = new Gson();
    }

    /**
     * On success the time-travel default flag and the video config are copied into the cached
     * config, then the whole cache is written back to disk. The listener gets the server resource
     * whatever its status.
     */
    private void onConfigLoaded(@Nullable Resource.Listener<AppConfig> listener, Resource<AppConfig> resource) {
        if (resource.getStatus() == Resource.Status.SUCCESS) {
            getConfigCache().setTimeTravelDefaultEnabled(resource.getData().isTimeTravelDefaultEnabled());
            getConfigCache().setVideoConfig(resource.getData().getVideoConfig());
            String config = gson.toJson(configCache);
            // String.getBytes() uses the platform default charset, the same one FileReader uses in
            // getConfigCache to read the file back.
            dao.saveFile(config.getBytes(), FILENAME);
        }
        // The listener is optional. It gets the raw server resource, not the merged cache.
        if (listener != null) listener.onUpdate(resource);
    }

    public AppConfig getConfigCache() {
        // The file is read only while no cache exists. Later calls return the same instance, so
        // changes callers make to it are what the next successful load saves.
        if (configCache == null) {
            File configFile = dao.getFile(FILENAME);
            if (configFile != null) {
                try (FileReader reader = new FileReader(configFile)) {
                    this.configCache = gson.fromJson(reader, AppConfig.class);
                } catch (IOException | JsonParseException e) {
                    Timber.e(e);
                }
            }
        }
        // This also covers a missing file and Gson returning null for an empty file.
        if (configCache == null) {
            this.configCache = new AppConfig();
        }
        return configCache;
    }

    public void loadConfig(@Nullable Resource.Listener<AppConfig> listener) {
        ConfigRequest request = new ConfigRequest();
        client.processRequest(request, resource -> onConfigLoaded(listener, resource));
    }
}
