package com.pelvovel.goldcamera.camera;

/**
 * Buttons of the camera bars that the activity reacts to.
 */
public enum CameraButton {
    OPEN,
    FILTER,
    SWITCH_CAMERA,
    ACTION,
    GALLERY
}
