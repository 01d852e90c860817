package com.pelvovel.cameraplus.sdk.ar;

import java.util.List;

/**
 * An AR scene, parsed from the frame's "_scene_info.json" storage object:
 * {"assets":[{"name":"effect.deepar"}, ...]}. The asset order is the order of the effect slots.
 */
public class ARScene {
    private List<ARAsset> assets;

    public ARScene(List<ARAsset> assets) {
        this.assets = assets;
    }

    public List<ARAsset> getAssets() {
        return assets;
    }
}
