/*
 * Writes and copies EXIF metadata on photo files through ExifInterface. Both applyExifToPhoto
 * overloads and updateExifToPhoto go through writeExifAttributes, which stores the serialized
 * ExifMetadata as the user comment, adds GPS coordinates when given, and saves in place.
 * copyExifData instead moves a fixed set of date, GPS and user-comment tags from a readable stream
 * onto a writable descriptor. Failures are logged with Timber and never thrown to the caller.
 */
package com.pelvovel.cameraplus.ui.util;

import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import timber.log.Timber;

public class ExifUtils {

    /**
     * Tags that copyExifData copies, in this order: the two timestamps, GPS altitude, latitude and
     * longitude each with its reference tag, and the user comment.
     */
    private static String[] exifTagNames = {
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_USER_COMMENT
    };


    /**
     * Writes the serialized metadata as the user comment and, when a location is set, the GPS
     * latitude and longitude. The descriptor must be seekable and open for reading and writing,
     * since ExifInterface cannot save to a stream. A null descriptor does nothing. An IOException
     * is only logged, so callers get no failure signal.
     */
    private static void writeExifAttributes(FileDescriptor fd, ExifMetadata metadata, GeoLocation location) {
        if (fd != null) {
            try {
                ExifInterface exifInterface = new ExifInterface(fd);
                exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, metadata.serialize());
                if (location != null && location.isLocationSet()) {
                    exifInterface.setLatLong(location.getLatitude(), location.getLongitude());
                }
                exifInterface.saveAttributes();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }


    /**
     * Builds fresh metadata from the frame, the location and the device's default time zone. An
     * audio tag's path goes to one of two setters chosen by SDK level, with Q and above using the
     * content-path one.
     */
    public static void applyExifToPhoto(FileDescriptor fd, FrameInfo frameInfo, GeoLocation location, AudioTagEntity audioTag) {
        ExifMetadata metadata = new ExifMetadata();
        metadata.setUserCommentMetadata(frameInfo, location, TimeZone.getDefault());
        if (audioTag != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                metadata.setAudioTagContentPath(audioTag.getPath());
            } else {
                metadata.setAudioTagPath(audioTag.getPath());
            }
        }
        writeExifAttributes(fd, metadata, location);
    }


    /**
     * Writes metadata the caller has already built, exactly as given, and writes no GPS tags.
     */
    public static void applyExifToPhoto(FileDescriptor fd, ExifMetadata metadata) {
        writeExifAttributes(fd, metadata, null);
    }


    public static void copyExifData(InputStream inputStream, FileDescriptor outputFd) {
        if(inputStream != null && outputFd != null) {
            try {
                final ExifInterface origin = new ExifInterface(inputStream);
                final ExifInterface destination = new ExifInterface(outputFd);

                for(final String tag : exifTagNames) {
                    try {
                        // Each tag has its own try block, so one bad value is logged and skipped
                        // while the remaining tags are still copied.
                        destination.setAttribute(tag, origin.getAttribute(tag));
                    } catch (Exception e){
                        Timber.e(e);
                    }
                }

                // Nothing reaches the destination file until this save, and a failure here is only
                // logged.
                destination.saveAttributes();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }


    /**
     * Changes the caller's metadata object to hold the new frame info before writing, so the
     * caller sees the update afterwards.
     */
    public static void updateExifToPhoto(FileDescriptor fd, ExifMetadata metadata, FrameInfo frameInfo) {
        metadata.setFrameInfo(frameInfo);
        writeExifAttributes(fd, metadata, null);

    }
}
