/*
 * Holds one gallery entry's identity, URIs, type, timing and tag data, of which only the audio tag
 * can be replaced after construction. The constructor converts both timestamps to seconds and
 * fills a zero one from the other. It then derives a string key from the id and the tag's id, and
 * setAudioTagEntity recomputes that key whenever the tag changes. The nested Type enum is mapped
 * onto the event MediaType for code outside the gallery.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.net.Uri;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.ui.event.MediaType;

import java.util.Locale;

public class MediaItem {
    private long id;
    private Uri contentUri;
    private Uri fileUri;
    private Type mediaType;
    private long duration;
    private long dateCreated;
    private long dateModified;
    private String description;
    private String bucket;
    private AudioTagEntity audioTagEntity;
    /**
     * Derived as the id and the tag id joined by a dash, and kept in step with audioTagEntity by
     * buildKey.
     */
    private String key;
    private GeoLocation geoLocation;

    public MediaItem(long id, Uri contentUri, Uri fileUri, Type mediaType, long duration, long dateCreated, long dateModified, String description, String bucket, AudioTagEntity audioTagEntity, GeoLocation geoLocation) {
        this.id = id;
        this.contentUri = contentUri;
        this.fileUri = fileUri;
        this.mediaType = mediaType;
        this.duration = duration;

        // if there are milliseconds instead of seconds, account for that
        this.dateCreated = dateCreated > 9999999999L ? dateCreated / 1000L : dateCreated;
        this.dateModified = dateModified > 9999999999L ? dateModified / 1000L : dateModified;

        // Runs after the unit conversion, so the copied value is already in seconds; when both are
        // zero, both stay zero.
        if (this.dateCreated == 0) {
            this.dateCreated = this.dateModified;
        }
        if (this.dateModified == 0) {
            this.dateModified = this.dateCreated;
        }

        this.description = description;
        this.bucket = bucket;
        this.audioTagEntity = audioTagEntity;

        //计算key
        this.key = buildKey();
        this.geoLocation = geoLocation;
    }

    /**
     * With no tag the tag part is -1, so id 42 yields "42--1", and id 42 with tag 7 yields "42-7".
     */
    private String buildKey() {
        long tagId = audioTagEntity != null ? audioTagEntity.getId() : -1;
        return String.format(Locale.US, "%d-%d", id, tagId);
    }

    public AudioTagEntity getAudioTagEntity() {
        return audioTagEntity;
    }

    public String getBucket() {
        return bucket;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getDateModified() {
        return dateModified;
    }

    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Any type other than PHOTO or VIDEO, which here means GIF, maps to MediaType.GIF.
     */
    public MediaType getEventMediaType() {
        return mediaType == Type.PHOTO ? MediaType.PHOTO
                : mediaType == Type.VIDEO ? MediaType.VIDEO
                : MediaType.GIF;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Type getMediaType() {
        return mediaType;
    }

    /**
     * Rebuilds the key because it embeds the tag id, so callers that key collections by getKey see
     * a new value afterwards.
     */
    public void setAudioTagEntity(AudioTagEntity audioTagEntity) {
        this.audioTagEntity = audioTagEntity;
        this.key = buildKey();
    }

    public enum Type {
        PHOTO,
        VIDEO,
        GIF
    }
}
