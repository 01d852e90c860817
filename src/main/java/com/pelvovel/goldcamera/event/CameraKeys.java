/*
 * Holds the fixed string keys for camera settings (effects, HDR, timer, flash, capture mode and
 * direction) as shared constants.
 */
package com.pelvovel.goldcamera.event;

public class CameraKeys {

  public static final String EFFECTS = "camera_effects";

  public static final String HDR = "camera_hdr";

  public static final String TIMER = "camera_timer";

  public static final String FLASH = "camera_flash";

  public static final String CAPTURE_MODE = "capture_mode";

  public static final String DIRECTION = "camera_direction";

}
