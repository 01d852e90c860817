package com.pelvovel.cameraplus.sdk.ar;

/**
 * One file of an AR scene: its name comes from the scene info, its path is the local copy.
 */
public class ARAsset {
    private String name;
    // Device-local, so never part of the scene info JSON.
    private transient String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
