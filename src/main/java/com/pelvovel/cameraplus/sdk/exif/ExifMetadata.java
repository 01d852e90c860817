/*
 * Metadata about a captured item, converted to and from a JSON string through JsonUtil: address
 * parts, time zone, audio tag paths, and frame and campaign details. The Gson SerializedName
 * annotations set snake_case JSON keys, such as "frame_id". setUserCommentMetadata fills the
 * fields from a FrameInfo, a GeoLocation and a TimeZone, serialize turns the object into JSON, and
 * deserialize turns JSON back into an object.
 */
package com.pelvovel.cameraplus.sdk.exif;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.util.TimeZone;

public class ExifMetadata {
    private String address;
    private String city;
    private String state;
    private String country;
    @SerializedName("timezone")
    private String timeZone;
    @SerializedName("timezone_offset")
    private String timeZoneOffset;

    @SerializedName("audio_tag_path")
    private String audioTagPath;

    @SerializedName("audio_tag_content_path")
    private String audioTagContentPath;

    /**
     * Int fields stay 0 when no FrameInfo was applied or the key is absent from the JSON.
     */
    @SerializedName("frame_id")
    private int frameId;

    @SerializedName("campaign_id")
    private int campaignId;

    @SerializedName("frame_name")
    private String frameName;

    @SerializedName("campaign_name")
    private String campaignName;

    @SerializedName("content_type")
    private String contentType;

    /**
     * Returns null for null input or a JsonSyntaxException. Any other exception from JsonUtil
     * propagates to the caller.
     */
    public static ExifMetadata deserialize(String data) {
        if (data != null) {
            try {
                return JsonUtil.fromJson(data, ExifMetadata.class);
            } catch (JsonSyntaxException e) {
                //ignore
            }
        }
        return null;
    }

    public String getAddress() {
        return address;
    }

    public String getAudioTagContentPath() {
        return audioTagContentPath;
    }

    public String getAudioTagPath() {
        return audioTagPath;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getCity() {
        return city;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCountry() {
        return country;
    }

    public int getFrameId() {
        return frameId;
    }

    public String getFrameName() {
        return frameName;
    }

    public String getState() {
        return state;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String serialize() {
        return JsonUtil.toJson(this);
    }

    public void setAudioTagContentPath(String audioTagContentPath) {
        this.audioTagContentPath = audioTagContentPath;
    }

    public void setAudioTagPath(String audioTagPath) {
        this.audioTagPath = audioTagPath;
    }

    public void setFrameInfo(FrameInfo frameInfo) {
        // A null FrameInfo leaves all frame and campaign fields as they were.
        if (frameInfo != null) {
            this.frameId = frameInfo.getId();
            this.frameName = frameInfo.getName();
            this.campaignId = frameInfo.getCampaignId();
            this.campaignName = frameInfo.getCampaignName();
            // Calls toString on the content type, so FrameInfo must supply a non-null one here.
            this.contentType = frameInfo.getContentType().toString();
        }
    }

    public void setUserCommentMetadata(FrameInfo frameInfo, GeoLocation geoLocation, TimeZone timeZone) {

        // geoLocation and timeZone must be non-null, because both are dereferenced without checks.
        setFrameInfo(frameInfo);

        // Address fields are copied only when location info is set. Otherwise they keep their
        // current values, which are null on a fresh object.
        if (geoLocation.isLocationInfoSet()) {
            this.address = geoLocation.getAddress();
            this.city = geoLocation.getCity();
            this.state = geoLocation.getState();
            this.country = geoLocation.getCountry();
        }

        this.timeZone = timeZone.getID();
        // With daylight set to false, this gives the short standard-time name, not a numeric
        // offset. For example, America/New_York gives "EST" even in summer.
        this.timeZoneOffset = timeZone.getDisplayName(false, TimeZone.SHORT);

    }
}
