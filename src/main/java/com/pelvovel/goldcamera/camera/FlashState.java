package com.pelvovel.goldcamera.camera;

/**
 * Flash setting applied to capture requests.
 */
public enum FlashState {
    AUTO,
    ON,
    OFF
}
