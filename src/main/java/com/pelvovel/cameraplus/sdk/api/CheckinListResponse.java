/*
 * Gson maps the reply onto nested private classes whose snake_case and camelCase field names must
 * match the server's JSON keys. Only a few of those fields are read during conversion. toCheckin
 * sets the around-me name, turns global frames into one FrameInfo list labelled with that name,
 * and classifies each check-in frame as an AR, location, city or special point of interest. Each
 * point carries FrameInfo entries from extractFrames. Missing nested objects are tolerated and
 * replaced by zeros, nulls or empty strings.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents the JSON structure of the check-in list response.
 * See the toCheckin() method to see how it is converted to a Checkin object.
 */
public class CheckinListResponse {

  /**
   * Content-type strings are matched exactly and case-sensitively; any other value, or null, maps
   * to ContentType.DEFAULT.
   */
  private static final String STICKER_CONTENT_TYPE = "sticker";
  private static final String DEEP_AR_CONTENT_TYPE = "deep_ar";
  /**
   * A check-in whose name equals this value becomes an AR point, ahead of every other rule.
   */
  private static final String DEEP_AR_CAMPAIGN = "LIV_HD_CAM_DEEPAR";

  /**
   * Used as the around-me name of the Checkin and as the point name on every global frame.
   */
  private String aroundMeName;
  /**
   * Each entry becomes exactly one point of interest, kept in server order.
   */
  private List<CheckinFrame> checkinFrames;
  /**
   * Global frames are not tied to a venue; their retailer and campaign ids come from the optional
   * campaignDetails.
   */
  private List<GlobalFrame> globalFrames;


  /**
   * Nested under a global frame; only retailerId and the campaign id inside campaignInfo are read.
   */
  private static class CampaignDetails {

    private int active;
    private boolean deleted;
    private double lat;
    private double lng;
    private int retailerlocId;
    private int retailerId;
    private boolean partner;
    private int distance;
    private CampaignInfo campaignInfo;
    private int enableDemo;

  }

  /**
   * Shared by check-in frames and campaign details; the campaign supplies the name and id, and the
   * frames list becomes FrameInfo entries.
   */
  private static class CampaignInfo {

    private Campaign campaign;
    private Location location;
    private ArrayList<ApiFrame> frames;

  }

  /**
   * Which of venueId, fsCategory and name are present decides the point-of-interest type in
   * toCheckin.
   */
  private static class CheckinFrame {

    private int active;
    private boolean deleted;
    private double lat;
    private double lng;
    private int retailerlocId;
    private int retailerId;
    private boolean partner;
    private int distance;
    private String venueId;
    private CampaignInfo campaignInfo;
    private FsCategory fsCategory;
    private String zipCode;
    private String city;
    private String country;
    private String state;
    private String address;
    private int enableDemo;
    private String name;

  }

  /**
   * Only name and campaign_id are read, the id defaulting to 0 when the campaign is absent.
   */
  private static class Campaign {

    private String name;
    private String campaignForApp;
    private int campaign_id;
    private int retailer_id;
    private Date startDate;
    private Date endDate;
    private int canShareURL;
    private int allowUserPhotoUpload;
    private int active;
    private Date createdOn;
    private Date updatedOn;
    private int createdBy;
    private int updatedBy;
    private double geoRadius;
    private int campaign_type;
    private int enableCampaignCode;
    private int enableDCC;
    private int enableGCPro;
    private int isTriggerEmailOnReward;
    private int isTriggerAdditionalOnReward;
    private int isTriggerAdditionalOnCheckin;
    private int dcc_enable_urlredirect;
    private int isDcc_header;
    private int isDcc_field1;
    private int isDcc_field2;
    private int optin_menu;
    private int optin_algorithm;
    private int gcprocode_usage_limit;
    private int campaigncode_usage_limit;

  }

  /**
   * Only icon_url is read, as the icon for city and location points.
   */
  private static class FsCategory {

    private int id;
    private String category_id;
    private String category_name;
    private String icon_prefix;
    private String icon_suffix;
    private int rank;
    private int shouldHide;
    private String icon_url;
    private double radius;

  }

  /**
   * Converted by extractGlobalFrames using the same content-type, date and movable rules as
   * campaign frames.
   */
  private static class GlobalFrame {

    private int frame_id;
    private String name;
    private String frame_type;
    private String frame_content_type;
    private String frame_tags;
    private Date lastModified;
    private String frame_hint;
    private int sort_order;
    private int movable;
    private int optin_menu;
    private int optin_algorithm;
    private int active;
    private String blob_dir_name;
    private CampaignDetails campaignDetails;

  }

  /**
   * The content type, date and movable flag are normalised into FrameInfo by extractFrames.
   */
  private static class ApiFrame {

    private int active;
    private String blob_dir_name;
    private Date lastModified;
    private Date createdOn;
    private Date updatedOn;
    private String frame_hint;
    private int frame_id;
    private String frame_type;
    private String frame_content_type;
    private String frame_tags;
    private int sort_order;
    private int movable;
    private int optin_menu;
    private int optin_algorithm;
    private String name;
    private Job job;

  }

  private static class Location {

    private int geofence_id;
    private int country_id;
    private int state_id;
    private int city_id;
    private int location_id;
    private Date createdOn;
    private Date updatedOn;
    private String location_type;
    private int zipcode_id;
    private String location_name;

  }

  private static class Job {

    private String entity_type;
    private int entity_id;
    private int job_id;
    private String timezone;
    private String start_cron_expression;
    private String end_cron_expression;
    private Date start_date;
    private Date end_date;
    private int job_status;
    private String job_type;
    private String job_name;
    private Date updatedOn;
    private Date createdOn;

  }

  /**
   * The point is named after its campaign, or given an empty string when campaign data is missing.
   * The icon and location name stay null, the distance stays 0, and its frames get no venue id.
   */
  private PointOfInterest createARPoi(CheckinFrame checkinFrame) {

    String poiName = null;
    String poiIcon = null;
    String poiLocationName = null;
    int distance = 0;

    poiName = checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.campaign != null
        ? checkinFrame.campaignInfo.campaign.name : null;

    if (poiName == null) {
      poiName = "";
    }

    return new PointOfInterest(PointOfInterestType.AR, poiName, poiIcon, poiLocationName, distance,
        extractFrames(checkinFrame, poiName, null));
  }

  /**
   * Takes the check-in's own name, which may be null here unlike AR and special points, and the
   * category icon; the distance stays 0.
   */
  private PointOfInterest createCityPoi(CheckinFrame checkinFrame) {

    String poiName = null;
    String poiIcon = null;
    String poiLocationName = null;
    int distance = 0;

    poiName = checkinFrame.name;
    poiIcon = checkinFrame.fsCategory != null ? checkinFrame.fsCategory.icon_url : null;

    return new PointOfInterest(PointOfInterestType.CITY, poiName, poiIcon, poiLocationName, distance,
        extractFrames(checkinFrame, poiName, null));
  }

  /**
   * Only location points carry a real distance and a location name, which is the same as the point
   * name. Only they pass a venue id down into their frames.
   */
  private PointOfInterest createLocationPoi(CheckinFrame checkinFrame) {

    String poiName = null;
    String poiIcon = null;
    String poiLocationName = null;
    int distance = 0;

    poiName = checkinFrame.name;
    poiIcon = checkinFrame.fsCategory != null ? checkinFrame.fsCategory.icon_url : null;
    poiLocationName = checkinFrame.name;
    distance = checkinFrame.distance;

    return new PointOfInterest(PointOfInterestType.LOCATION, poiName, poiIcon, poiLocationName, distance,
        extractFrames(checkinFrame, poiName, checkinFrame.venueId));
  }

  /**
   * Built like an AR point, with the campaign name or an empty string, but typed SPECIAL.
   */
  private PointOfInterest createSpecialPoi(CheckinFrame checkinFrame) {

    String poiName = null;
    String poiIcon = null;
    String poiLocationName = null;
    int distance = 0;

    poiName = checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.campaign != null
        ? checkinFrame.campaignInfo.campaign.name : null;

    if (poiName == null) {
      poiName = "";
    }

    return new PointOfInterest(PointOfInterestType.SPECIAL, poiName, poiIcon, poiLocationName, distance,
        extractFrames(checkinFrame, poiName, null));
  }

  /**
   * Returns an empty list when the campaign info or its frame list is missing. Without a campaign,
   * every frame gets campaign id 0. Each ApiFrame yields one FrameInfo in server order, labelled
   * with the point's name and the given venue id.
   */
  private ArrayList<FrameInfo> extractFrames(CheckinFrame checkinFrame, String poiName, String venueId) {
    ArrayList<FrameInfo> frames = new ArrayList<>();

    if (checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.frames != null) {
      int campaignId = checkinFrame.campaignInfo.campaign != null
          ? checkinFrame.campaignInfo.campaign.campaign_id : 0;

      for (ApiFrame apiFrame : checkinFrame.campaignInfo.frames) {
        // Only an exact "sticker" or "deep_ar" changes the type; for example "Sticker" stays
        // DEFAULT.
        ContentType contentType = ContentType.DEFAULT;
        if (apiFrame.frame_content_type != null) {
          if (apiFrame.frame_content_type.equals(STICKER_CONTENT_TYPE)) {
            contentType = ContentType.STICKER;
          } else if (apiFrame.frame_content_type.equals(DEEP_AR_CONTENT_TYPE)) {
            contentType = ContentType.DEEP_AR;
          }
        }
        // Epoch milliseconds, or 0 when the server sent no date.
        long lastModified = apiFrame.lastModified != null ? apiFrame.lastModified.getTime() : 0;
        // movable is an int flag, so any nonzero value, such as 2, becomes true.
        frames.add(
            new FrameInfo(
                apiFrame.frame_id,
                campaignId,
                checkinFrame.retailerId,
                apiFrame.frame_hint,
                apiFrame.name,
                poiName,
                venueId,
                contentType,
                apiFrame.movable != 0,
                lastModified,
                apiFrame.blob_dir_name)
        );
      }
    }

    return frames;
  }

  /**
   * Reads the globalFrames field and returns an empty list when it is absent. When campaignDetails
   * is missing, the retailer id is 0; when the campaign inside it is missing, the campaign id is
   * 0.
   */
  private List<FrameInfo> extractGlobalFrames(String aroundMeName, String venueId) {
    List<FrameInfo> frames = new ArrayList<>();

    if (globalFrames != null) {
      for (GlobalFrame globalFrame : globalFrames) {
        ContentType contentType = ContentType.DEFAULT;

        int retailerId = 0;
        int campaignId = 0;
        if (globalFrame.campaignDetails != null) {
          retailerId = globalFrame.campaignDetails.retailerId;
          if (globalFrame.campaignDetails.campaignInfo != null && globalFrame.campaignDetails.campaignInfo.campaign != null) {
            campaignId = globalFrame.campaignDetails.campaignInfo.campaign.campaign_id;
          }
        }
        if (globalFrame.frame_content_type != null) {
          if (globalFrame.frame_content_type.equals(STICKER_CONTENT_TYPE)) {
            contentType = ContentType.STICKER;
          } else if (globalFrame.frame_content_type.equals(DEEP_AR_CONTENT_TYPE)) {
            contentType = ContentType.DEEP_AR;
          }
        }
        long lastModified = globalFrame.lastModified != null ? globalFrame.lastModified.getTime() : 0;
        frames.add(
            new FrameInfo(
                globalFrame.frame_id,
                campaignId,
                retailerId,
                globalFrame.frame_hint,
                globalFrame.name,
                aroundMeName,
                venueId,
                contentType,
                globalFrame.movable != 0,
                lastModified,
                globalFrame.blob_dir_name)
        );
      }
    }

    return frames;
  }


  /**
   * Converts this object into a Checkin object that the SDK can work with.
   */
  public Checkin toCheckin() {
    Checkin checkin = new Checkin();
    checkin.setAroundMeName(aroundMeName);
    // Global frames are always set, as an empty list when the reply has none, and never carry a
    // venue id.
    checkin.setGlobalFrameInfoList(extractGlobalFrames(aroundMeName, null));
    // Points of interest are set only when checkinFrames is present; otherwise setPois is never
    // called.
    if (checkinFrames != null) {
      ArrayList<PointOfInterest> pois = new ArrayList<>();
      for (CheckinFrame checkinFrame : checkinFrames) {
        PointOfInterest poi;

        // Order matters: the DEEP_AR campaign name wins even when a venue id is present. Otherwise
        // a venue id gives a location point, a category alone gives a city point, and neither
        // gives a special point. For example, a null venueId with fsCategory set yields CITY.
        if (checkinFrame.name != null && checkinFrame.name.equals(DEEP_AR_CAMPAIGN)) {
          poi = createARPoi(checkinFrame);
        } else if (checkinFrame.venueId != null) {
          poi = createLocationPoi(checkinFrame);
        } else if (checkinFrame.fsCategory != null) {
          poi = createCityPoi(checkinFrame);
        } else {
          poi = createSpecialPoi(checkinFrame);
        }

        pois.add(poi);
      }

      checkin.setPois(pois);
    }
    return checkin;
  }

}
