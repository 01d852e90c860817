/*
 * Plain mutable holder for one checkin result: a name, when and where it was stored, and lists of
 * global frames and points of interest. No checks run, and each setter stores its value as given.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Checkin {

  private String aroundMeName;
  private Date date;
  private GeoLocation geoLocation;

  /**
   * Both lists start empty, but the setters can swap in any list, including null. The getters
   * return the list itself, so edits made through them change this checkin.
   */
  private List<FrameInfo> globalFrameInfoList = new ArrayList<>();
  private List<PointOfInterest> pois = new ArrayList<>();

  public String getAroundMeName() {
    return aroundMeName;
  }

  public Date getDate() {
    return date;
  }

  public GeoLocation getGeoLocation() {
    return geoLocation;
  }

  public List<FrameInfo> getGlobalFrameInfoList() {
    return globalFrameInfoList;
  }

  public List<PointOfInterest> getPois() {
    return pois;
  }

  public void setAroundMeName(String aroundMeName) {
    this.aroundMeName = aroundMeName;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setGeoLocation(GeoLocation geoLocation) {
    this.geoLocation = geoLocation;
  }

  public void setGlobalFrameInfoList(List<FrameInfo> globalFrameInfoList) {
    this.globalFrameInfoList = globalFrameInfoList;
  }

  public void setPois(List<PointOfInterest> pois) {
    this.pois = pois;
  }
}
