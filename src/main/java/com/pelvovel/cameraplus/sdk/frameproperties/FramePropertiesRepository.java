package com.pelvovel.cameraplus.sdk.frameproperties;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FramePropertiesRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

/**
 * Loads a frame's properties from a per-frame JSON file, falling back to the API and then one
 * retry that uses the frame's directory name.
 */
public class FramePropertiesRepository {
    private FileDao fileDao;
    private CameraPlusClient client;
    private CacheRepository cacheRepository;

    public FramePropertiesRepository(Context context, CameraPlusClient client, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        fileDao = new FileDao(context, "/render-info");
    }

    /**
     * The name depends only on the frame id, so frame 42 always maps to "42_frame_properties.json"
     * and every re-download overwrites that file.
     */
    private String buildFileName(int frameId) {
        return frameId + "_frame_properties.json";
    }

    public void loadFrameProperties(FrameInfo frame, Resource.Listener<FrameProperties> listener) {
        String fileName = buildFileName(frame.getId());
        File file = fileDao.getFile(fileName);
        FrameProperties properties = null;

        if (file != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                properties = JsonUtil.fromJson(reader, FrameProperties.class);
            } catch (IOException | JsonSyntaxException e) {
                Timber.e(e);
            }
        }

        // A null here covers a missing file, an unopenable or unparsable file and a parse that
        // yields null; all lead to a download.
        if (properties == null) {
            // If properties couldn't be loaded from disk, download them from the API.
            client.processRequest(
                    new FramePropertiesRequest(frame, false),
                    resource -> handleInitialPropertiesResult(fileName, frame, listener, resource)
            );
        } else {
            // Otherwise, update the frame's cached file reference and return!
            cacheRepository.addOrUpdateCache(frame.getId(), CacheContent.PROPERTY, file.getPath(), null);
            // The literal "200" matches the code the network path checks for success.
            listener.onUpdate(Resource.createSuccess(properties, "200"));
        }
    }

    private void handleInitialPropertiesResult(String fileName, FrameInfo frame, Resource.Listener<FrameProperties> listener, Resource<FrameProperties> resource) {
        Resource<FrameProperties> properties;

        // Only the exact string "200" counts as success; any other code, including other 2xx
        // values, takes the retry or error path.
        if (resource.getCode().equals("200")) {
            // Save file to device cache if request was successful
            String json = JsonUtil.toJson(resource.getData());

            // save the file
            File savedFile = fileDao.saveFile(json.getBytes(), fileName);

            // cache the file info
            if (savedFile != null) {
                cacheRepository.addOrUpdateCache(frame.getId(), CacheContent.PROPERTY, savedFile.getPath(), null);
                properties = Resource.createSuccess(resource.getData(), resource.getCode());
            } else {
                // The error keeps the server's code even though the request itself succeeded, so
                // callers can't tell a write failure apart by code alone.
                properties = Resource.createError(resource.getCode(), "Could not write to file", null);
            }
        } else {
            // There is at most one retry; its result goes to handleRetryPropertiesResult, which
            // never issues another request.
            if (frame.getDirectoryName() != null) {
                // Retry using the frame's directory name if the first request fails
                Timber.e("Something went wrong with downloading the properties. Attempting again.");
                client.processRequest(
                        new FramePropertiesRequest(frame, true),
                        result -> handleRetryPropertiesResult(fileName, frame, listener, result)
                );
                // Return here so the listener fires once, from the retry callback, rather than
                // twice.
                return;
            } else {
                // If it's unsuccessful and no directory name is included then there's nothing more
                // we can do here. Just return the error.
                properties = Resource.createError(resource.getCode(), resource.getMessage(), null);
            }

        }

        // Call listener with current status
        listener.onUpdate(properties);
    }

    /**
     * Same save-and-cache steps as the first attempt, but any failure is final, so a load makes at
     * most two requests.
     */
    private void handleRetryPropertiesResult(String fileName, FrameInfo frame, Resource.Listener<FrameProperties> listener, Resource<FrameProperties> result) {
        Resource<FrameProperties> properties;

        if (result.getCode().equals("200")) {
            // Save file to device cache if request was successful
            String json = JsonUtil.toJson(result.getData());

            // save the file
            File savedFile = fileDao.saveFile(json.getBytes(), fileName);

            // cache the file info
            if (savedFile != null) {
                cacheRepository.addOrUpdateCache(frame.getId(), CacheContent.PROPERTY, savedFile.getPath(), null);
                properties = Resource.createSuccess(result.getData(), result.getCode());
            } else {
                properties = Resource.createError(result.getCode(), "Could not write to file", null);
            }
        } else {
            // Return the unsuccessful result data if second attempt failed
            properties = Resource.createError(result.getCode(), result.getMessage(), null);
        }

        listener.onUpdate(properties);
    }
}
