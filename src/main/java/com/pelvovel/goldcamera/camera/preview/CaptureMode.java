/*
 * Names the four capture kinds: photo, video, GIF and boomerang.
 */
package com.pelvovel.goldcamera.camera.preview;

public enum CaptureMode {
    Photo,
    Video,
    GIF,
    Boomerang
}
