package com.pelvovel.goldcamera.camera;

/**
 * Implemented by the activity hosting the camera bars; source is the fragment that was tapped.
 */
public interface OnCameraButtonListener {
    void onClick(Object source, CameraButton button);
}
