package com.pelvovel.goldcamera.camera;

import android.graphics.Rect;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

/**
 * What a camera device offers, read once from its characteristics by CameraController.
 */
public class CameraInfo {
    private final String id;
    private final boolean frontFacing;
    private final boolean flashAvailable;
    private final int sensorOrientation;
    private final Size[] availableSizes;
    private final Range<Integer>[] fpsRanges;
    private final SparseArray<String> effects;
    private final SparseArray<String> modes;
    private final Rect activeArraySize;
    private final float maxZoom;
    private final boolean focusEnabled;

    public CameraInfo(String id, boolean frontFacing, boolean flashAvailable, int sensorOrientation,
                      Size[] availableSizes, Range<Integer>[] fpsRanges, SparseArray<String> effects,
                      SparseArray<String> modes, Rect activeArraySize, float maxZoom,
                      boolean focusEnabled) {
        this.id = id;
        this.frontFacing = frontFacing;
        this.flashAvailable = flashAvailable;
        this.sensorOrientation = sensorOrientation;
        this.availableSizes = availableSizes;
        this.fpsRanges = fpsRanges;
        this.effects = effects;
        this.modes = modes;
        this.activeArraySize = activeArraySize;
        this.maxZoom = maxZoom;
        this.focusEnabled = focusEnabled;
    }

    public String getId() {
        return id;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public Size[] getAvailableSizes() {
        return availableSizes;
    }

    public Range<Integer>[] getFpsRanges() {
        return fpsRanges;
    }

    /**
     * Effects the camera supports, keyed by CONTROL_EFFECT_MODE value, with display names.
     */
    public SparseArray<String> getEffects() {
        return effects;
    }

    /**
     * Scene modes the camera supports, keyed by CONTROL_SCENE_MODE value, with display names.
     */
    public SparseArray<String> getModes() {
        return modes;
    }

    public Rect getActiveArraySize() {
        return activeArraySize;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * True when both AF and AE accept a metering region, so tap to focus can work.
     */
    public boolean isFocusEnabled() {
        return focusEnabled;
    }
}
