package com.pelvovel.goldcamera.common;

/**
 * Recording state shown by the camera bars: IDLE → STARTING → RECORDING → STOPPING → IDLE.
 */
public enum RecordState {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING
}
