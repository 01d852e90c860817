/*
 * Holds one point of interest: type, name, optional icon URL and venue name, a distance, and its
 * frames. All of these are fixed by the constructor, since there are no setters.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class PointOfInterest {

  private List<FrameInfo> frameInfoList;
  private String iconUrl;
  private PointOfInterestType poiType;
  private String name;
  private String venueName;
  private int distance;

  /**
   * Creates a PointOfInterest.
   * @param poiType PointOfInterestType
   * @param name String
   * @param iconUrl String
   * @param venueName String
   * @param distance int
   * @param frameInfoList List
   */
  public PointOfInterest(
      @NonNull PointOfInterestType poiType,
      @NonNull String name,
      @Nullable String iconUrl,
      @Nullable String venueName,
      int distance,
      @NonNull List<FrameInfo> frameInfoList) {
    this.poiType = poiType;
    this.name = name;
    this.iconUrl = iconUrl;
    this.venueName = venueName;
    this.distance = distance;
    // The list is kept as passed, not copied, so later changes to it show here.
    this.frameInfoList = frameInfoList;
  }

  public int getDistance() {
    return distance;
  }

  public List<FrameInfo> getFrameInfoList() {
    return frameInfoList;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  /**
   * Joins type and name, e.g. type CITY with name "Lyon" gives "CITY_Lyon". Two points that share
   * type and name get the same id, whatever their other fields.
   */
  public String getId() {
    return poiType.toString() + "_" + name;
  }

  public String getName() {
    return name;
  }

  public PointOfInterestType getPoiType() {
    return poiType;
  }

  public String getVenueName() {
    return venueName;
  }

}
