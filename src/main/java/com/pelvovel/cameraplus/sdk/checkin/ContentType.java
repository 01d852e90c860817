/*
 * Three content kinds, DEFAULT, STICKER and DEEP_AR, with no further data.
 */
package com.pelvovel.cameraplus.sdk.checkin;

public enum ContentType {

  DEFAULT,
  STICKER,
  DEEP_AR,
}
