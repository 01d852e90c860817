/*
 * Carries one asset's context from ARAssetRepository.downloadAssets to that asset's request. When
 * the response arrives, it forwards the response with that context to handleAssetResult.
 */
package com.pelvovel.cameraplus.sdk.ar;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AssetUpdateListener implements Resource.Listener {
    public final ARAssetRepository repository;
    public final String sceneKey;
    public final ARAsset asset;
    /**
     * savedAssets, pendingCount and errorHandled are the same instances for every listener of one
     * scene download, so changes to them are what coordinate the parallel callbacks.
     */
    public final List savedAssets;
    public final AtomicInteger pendingCount;
    public final FrameInfo frameInfo;
    public final Resource.Listener listener;
    public final AtomicBoolean errorHandled;

    public AssetUpdateListener(ARAssetRepository repository, String sceneKey, ARAsset asset, List savedAssets, AtomicInteger pendingCount, FrameInfo frameInfo, Resource.Listener listener, AtomicBoolean errorHandled) {
        this.repository = repository;
        this.sceneKey = sceneKey;
        this.asset = asset;
        this.savedAssets = savedAssets;
        this.pendingCount = pendingCount;
        this.frameInfo = frameInfo;
        this.listener = listener;
        this.errorHandled = errorHandled;
    }

    /**
     * The sceneKey field is passed on as the rootPath under which the asset file is saved.
     */
    @Override
    public final void onUpdate(Resource resource) {
        repository.handleAssetResult(sceneKey, asset, savedAssets, pendingCount, frameInfo, listener, errorHandled, resource);
    }
}
