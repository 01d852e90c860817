/*
 * Six point-of-interest categories; PointOfInterest.getId prefixes ids with the constant name.
 */
package com.pelvovel.cameraplus.sdk.checkin;

public enum PointOfInterestType {

  GLOBAL,
  SPECIAL,
  CITY,
  LOCATION,
  AR,
  SEARCH,
}
