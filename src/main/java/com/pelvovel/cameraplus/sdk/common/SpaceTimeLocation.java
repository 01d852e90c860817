/*
 * Bundles a location, a date and a time zone. Both constructors fall back to the device's default
 * time zone, and the no-argument one also starts with an empty GeoLocation and a null date.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.Date;
import java.util.TimeZone;

public class SpaceTimeLocation {

  private GeoLocation geoLocation;
  private Date date;
  private TimeZone timeZone;

  /**
   * Creates a SpaceTimeLocation.
   */
  public SpaceTimeLocation() {
    geoLocation = new GeoLocation();
    timeZone = TimeZone.getDefault();
  }

  /**
   * Creates a SpaceTimeLocation.
   * @param geoLocation GeoLocation
   * @param date Date
   * @param timeZone TimeZone
   */
  public SpaceTimeLocation(GeoLocation geoLocation, Date date, TimeZone timeZone) {
    this.geoLocation = geoLocation;
    this.date = date;
    this.timeZone = timeZone;
    // A null zone becomes the default here, but setTimeZone stores null as given.
    if (timeZone == null) {
      this.timeZone = TimeZone.getDefault();
    }
  }

  public Date getDate() {
    return date;
  }

  public GeoLocation getGeoLocation() {
    return geoLocation;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setGeoLocation(GeoLocation geoLocation) {
    this.geoLocation = geoLocation;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }
}
