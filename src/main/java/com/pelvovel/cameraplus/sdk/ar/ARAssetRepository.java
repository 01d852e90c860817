/*
 * Loads an AR scene and its thumbnail for a frame, serving files already on disk and otherwise
 * downloading them through CameraPlusClient. A scene load fetches the scene info, then fires one
 * asset request per asset in parallel. The asset callbacks share a saved-asset list, a pending
 * counter and an error flag: the callback that brings the counter to zero reports success, and the
 * first one to drive it below zero reports the error. Each network step is retried once with a
 * request flagged true, and a second failure ends the load. Saved files are registered in
 * CacheRepository under the frame id as AR content.
 */
package com.pelvovel.cameraplus.sdk.ar;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.ARAssetRequest;
import com.pelvovel.cameraplus.sdk.api.ARSceneInfoRequest;
import com.pelvovel.cameraplus.sdk.api.ARThumbnailRequest;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ARAssetRepository {
    private FileDao assetFileDao;
    private FileDao thumbnailFileDao;
    private CacheRepository cacheRepository;
    private CameraPlusClient client;

    public ARAssetRepository(final Context context,
                             final CameraPlusClient client,
                             final CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        // Assets and thumbnails get separate FileDao roots; scene folders are resolved under the
        // asset root and thumbnail names under the other.
        this.assetFileDao = new FileDao(context, "/ar-asset");
        this.thumbnailFileDao = new FileDao(context, "/ar-thumb");
    }

    /**
     * Sets up the shared state for one scene download: pendingCount starts at the asset count, and
     * each asset's result arrives through its own AssetUpdateListener. The sceneKey argument is
     * the scene folder path from loadScene and becomes the rootPath of every asset file.
     */
    private void downloadAssets(final FrameInfo frameInfo,
                                final String sceneKey,
                                final Resource<ARScene> response,
                                final Resource.Listener<ARScene> listener) {
        final List savedAssets = new ArrayList();
        final AtomicInteger pendingCount = new AtomicInteger(response.getData().getAssets().size());
        final AtomicBoolean done = new AtomicBoolean(false);
        // A scene with no assets succeeds at once with an empty list, because no callback would
        // ever bring the counter to zero.
        if (pendingCount.get() == 0) {
            listener.onUpdate(Resource.createSuccess(new ARScene(savedAssets), "200"));
            return;
        }

        for (ARAsset asset : response.getData().getAssets()) {
            client.processRequest(new ARAssetRequest(frameInfo, asset),
                    new AssetUpdateListener(
                            this,
                            sceneKey,
                            asset,
                            savedAssets,
                            pendingCount,
                            frameInfo,
                            listener,
                            done));
        }
    }

    /**
     * Folder name for a frame's scene; for example, frame id 7 gives scene_7. loadScene both
     * checks and downloads into it.
     */
    private String sceneKey(final FrameInfo frameInfo) {
        return "scene_" + frameInfo.getId();
    }

    /**
     * For example, id 7 gives 7_thumb.png.
     */
    private String thumbnailFileName(final FrameInfo frameInfo) {
        return frameInfo.getId() + "_thumb.png";
    }

    /**
     * Joins the scene folder and the asset name, returning null unless the name is a single plain
     * file name. For example, model.glb under scene_7 gives scene_7/model.glb with the platform
     * separator. By contrast, sub/model.glb fails because File.getName() returns only model.glb,
     * and . or .. are rejected outright.
     */
    private String assetFilePath(final String rootPath, final ARAsset arAsset) {
        final String name = String.valueOf(arAsset.getName());
        if (".".equals(name) || "..".equals(name) || !name.equals(new File(name).getName())) {
            Timber.e("Asset name does not denote a file inside the scene folder.");
            return null;
        }
        return String.format("%s%s%s", rootPath, File.separatorChar, name);
    }

    private void onAssetDownloaded(final String rootPath,
                                   final ARAsset arAsset,
                                   final List savedAssets,
                                   final AtomicInteger pendingCount,
                                   final FrameInfo frameInfo,
                                   final Resource.Listener<ARScene> listener,
                                   final AtomicBoolean errorHandled,
                                   final Resource<byte[]> response) {
        if (response.getStatus() == Resource.Status.SUCCESS) {
            final String assetPath = assetFilePath(rootPath, arAsset);
            // A rejected name skips saving and is treated like a failed save.
            final File file = assetPath == null ? null : assetFileDao.saveFile(response.getData(), assetPath);
            if (file != null && file.exists()) {
                arAsset.setPath(file.getPath());
                savedAssets.add(arAsset);
            } else {
                Timber.e("Something went wrong with saving the asset.");
                // Forcing the counter to zero makes the decrement below yield -1, which routes the
                // scene into the error branch no matter how many assets were still pending.
                pendingCount.set(0);
            }

            // Worked example with 3 assets: successes take the counter 3, 2, 1, 0, and the third
            // caller reports success. If the second save fails, the counter goes from 0 to -1 and
            // that caller reports the error; a later success then takes it to -2.
            final int pending = pendingCount.decrementAndGet();
            if (pending == 0) {
                for (final ARAsset asset : (List<ARAsset>) savedAssets) {
                    cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, asset.getPath(), null);
                }

                listener.onUpdate(Resource.createSuccess(
                        new ARScene(savedAssets), "200"));
            } else if (pending < 0 && !errorHandled.getAndSet(true)) {
                for (final ARAsset asset : (List<ARAsset>) savedAssets) {
                    // Something went wrong, delete all files.
                    new File(asset.getPath()).delete();
                }
                listener.onUpdate(Resource.createError(
                        response.getCode(), "Something went wrong with downloading the ar asset.", null));
            } else if (pending < 0 && savedAssets.contains(arAsset)) {
                // The scene already failed, so this late file is removed as well.
                new File(arAsset.getPath()).delete();
            }
        } else {
            // A failed download leaves the counter alone here; the asset is requested once more
            // and onAssetRetried does the decrement, so each asset is counted exactly once.
            Timber.e("Something went wrong with downloading the ar asset. Attempting again.");
            client.processRequest(new ARAssetRequest(frameInfo, arAsset, true),
                resource ->
                        onAssetRetried(rootPath,
                            arAsset,
                            savedAssets,
                            pendingCount,
                            frameInfo,
                            listener,
                            errorHandled,
                            resource));
        }
    }

    private void onSceneInfoFetched(final FrameInfo frameInfo,
                                   final String rootPath,
                                   final Resource.Listener<ARScene> listener,
                                   final Resource<ARScene> response) {
        if (response.getStatus() == Resource.Status.SUCCESS) {
            downloadAssets(frameInfo, rootPath, response, listener);
        } else {
            Timber.e("Something went wrong with downloading the ar scene info. Attempting again.");
            // The retry uses a request flagged true, and its result goes to onSceneInfoRetried,
            // which does not retry again.
            client.processRequest(new ARSceneInfoRequest(frameInfo, true),
                resource ->
                onSceneInfoRetried(frameInfo, rootPath, listener, resource));
        }

    }

    private void onThumbnailDownloaded(final FrameInfo frameInfo,
                                       final Resource.Listener<File> listener,
                                       final Resource<byte[]> response) {
        if (response.getStatus() == Resource.Status.SUCCESS) {
            // A failed save reports an error straight away without retrying, unlike a failed
            // download.
            final File file = thumbnailFileDao.saveFile(response.getData(),
                    thumbnailFileName(frameInfo));
            if (file != null && file.exists()) {
                cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, file.getPath(), null);
                listener.onUpdate(Resource.createSuccess(file, "200"));
            } else {
                listener.onUpdate(Resource.createError(
                        response.getCode(), "Something went wrong with downloading the ar thumbnail.", null));
            }
        } else {
            Timber.e("Something went wrong with downloading the ar asset. Attempting again.");
            client.processRequest(new ARThumbnailRequest(frameInfo, true),
                resource ->
                onThumbnailRetried(frameInfo, listener, resource));
        }

    }

    /**
     * Last attempt for the scene info: on failure the response itself is passed to the listener
     * unchanged.
     */
    private void onSceneInfoRetried(final FrameInfo frameInfo,
                                    final String rootPath,
                                    final Resource.Listener<ARScene> listener,
                                    final Resource<ARScene> response) {
        if (response.getStatus() == Resource.Status.SUCCESS) {
            downloadAssets(frameInfo, rootPath, response, listener);
        } else {
            Timber.e("Something went wrong with downloading the ar scene info.");
            listener.onUpdate(response);
        }
    }

    private void onThumbnailRetried(final FrameInfo frameInfo,
                                    final Resource.Listener<File> listener,
                                    final Resource<byte[]> response) {
        final File file;
        final Resource<File> result;
        // The assignment inside the condition runs only when the status is SUCCESS, because &&
        // short-circuits; a failed download or a failed save both yield the same error result.
        if (response.getStatus() == Resource.Status.SUCCESS
                && (file = thumbnailFileDao.saveFile(response.getData(), thumbnailFileName(frameInfo))) != null
                && file.exists()) {
            cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, file.getPath(), null);
            result = Resource.createSuccess(file, "200");
        } else {
            result = Resource.createError(
                    response.getCode(), "Something went wrong with downloading the ar thumbnail.", null);
        }

        listener.onUpdate(result);
    }

    /**
     * Handles the second and last attempt for one asset. Unlike onAssetDownloaded, a failed
     * download here also forces the counter to zero. The decrement and outcome checks run on every
     * path, so each asset still decrements the counter once.
     */
    private void onAssetRetried(String rootPath,
                                        ARAsset arAsset,
                                        List savedAssets,
                                        AtomicInteger pendingCount,
                                        FrameInfo frameInfo,
                                        Resource.Listener<ARScene> listener,
                                        AtomicBoolean errorHandled,
                                        Resource<byte[]> response) {
        if (response.getStatus() == Resource.Status.SUCCESS) {
            final String assetPath = assetFilePath(rootPath, arAsset);
            final File file = assetPath == null ? null : assetFileDao.saveFile(response.getData(), assetPath);
            if (file != null && file.exists()) {
                arAsset.setPath(file.getPath());
                savedAssets.add(arAsset);
            } else {
                Timber.e("Something went wrong with saving the asset.");
                pendingCount.set(0);
            }
        } else {
            pendingCount.set(0);
        }

        final int pending = pendingCount.decrementAndGet();
        if (pending == 0) {
            for (final ARAsset asset : (List<ARAsset>) savedAssets) {
                cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, asset.getPath(), null);
            }

            listener.onUpdate(Resource.createSuccess(
                    new ARScene(savedAssets), "200"));
        } else if (pending < 0 && !errorHandled.getAndSet(true)) {
            for (final ARAsset asset : (List<ARAsset>) savedAssets) {
                // Something went wrong, delete all files.
                new File(asset.getPath()).delete();
            }
            listener.onUpdate(Resource.createError(
                    response.getCode(), "Something went wrong with downloading the ar asset.", null));
        } else if (pending < 0 && savedAssets.contains(arAsset)) {
            // The scene already failed, so this late file is removed as well.
            new File(arAsset.getPath()).delete();
        }
    }

    /**
     * Public entry through which AssetUpdateListener delivers an asset's first download result; it
     * takes raw types and forwards them to onAssetDownloaded.
     */
    public void handleAssetResult(String rootPath, ARAsset arAsset, List savedAssets, AtomicInteger pendingCount, FrameInfo frameInfo, Resource.Listener listener, AtomicBoolean errorHandled, Resource response) {
        onAssetDownloaded(rootPath, arAsset, savedAssets, pendingCount, frameInfo, listener, errorHandled, response);
    }

    /**
     * Serves the scene from its folder when the folder holds any files. Otherwise it downloads the
     * scene, unless cacheOnly is set, in which case a 404 error is reported.
     */
    public void loadScene(final FrameInfo frameInfo,
                          final boolean cacheOnly,
                          final Resource.Listener<ARScene> listener) {
        final String scenePath = sceneKey(frameInfo);
        final File scene = this.assetFileDao.getFile(scenePath);
        if (scene != null && scene.isDirectory() && scene.list().length > 0) {
            File[] files = scene.listFiles();
            List<ARAsset> assets = new ArrayList<>();
            // Assets rebuilt from disk carry only a path, none of the other scene-info fields;
            // each file is also registered in the cache again.
            for (File f : files) {
                cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, f.getPath(), null);
                ARAsset asset = new ARAsset();
                asset.setPath(f.getPath());
                assets.add(asset);
            }
            listener.onUpdate(Resource.createSuccess(new ARScene(assets), "200"));
        } else if (!cacheOnly) {
            this.client.processRequest(
                    new ARSceneInfoRequest(frameInfo), resource ->
                    onSceneInfoFetched(frameInfo, scenePath, listener, resource));
        } else {
            listener.onUpdate(Resource.createError("404", "Cache does not exist", null));
        }
    }

    /**
     * Any non-null File from FileDao counts as a cached thumbnail; only a null result triggers a
     * download.
     */
    public void loadThumbnail(final FrameInfo frameInfo, final Resource.Listener<File> listener) {
        final File thumb = this.thumbnailFileDao.getFile(this.thumbnailFileName(frameInfo));
        if (thumb != null) {

            listener.onUpdate(Resource.createSuccess(thumb, "200"));
        } else {
            this.client.processRequest(
                    new ARThumbnailRequest(frameInfo), resource ->
                    onThumbnailDownloaded(frameInfo, listener, resource));
        }
    }
}
