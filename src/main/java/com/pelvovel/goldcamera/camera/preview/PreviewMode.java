/*
 * Names the modes a camera preview can run in.
 */
package com.pelvovel.goldcamera.camera.preview;

public enum PreviewMode {
    OFF,
    PHOTO,
    VIDEO,
    AR
}
