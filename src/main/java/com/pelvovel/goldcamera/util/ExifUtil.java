/*
 * Writes and copies EXIF headers on saved photos using AndroidX ExifInterface. Both
 * applyExifToPhoto overloads and updateExifToPhoto pass their work to writeExifAttributes. That
 * method resolves the Uri to a file path through FileUtils, stores the serialized ExifMetadata in
 * the user-comment tag and can also store GPS coordinates. The two copyExifData overloads copy the
 * fixed tag list from one image to another. Every IOException or copy exception is logged through
 * Timber and none is thrown to callers.
 */
package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import timber.log.Timber;

public class ExifUtil {
    /**
     * These are the tags that both copyExifData overloads carry across: the capture date-times,
     * the GPS altitude, latitude and longitude with their reference tags, and the user comment
     * that holds the serialized metadata.
     */
    private static String[] copyableExifTags = new String[]{
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME,

            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,

            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,

            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,

            ExifInterface.TAG_USER_COMMENT,
    };

    private static void writeExifAttributes(Uri fileUri, ExifMetadata exifMetadata, GeoLocation geoLocation, Context activityContext) {
        try {
            // If the Uri does not resolve to a path, the file's EXIF is left unchanged and no
            // error is logged.
            String filePath = FileUtils.getRealPathFromUri(fileUri, activityContext);

            if(filePath != null) {
                ExifInterface exifInterface = new ExifInterface(filePath);
                exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, exifMetadata.serialize());

                // Coordinates are written only for a location that reports itself as set. Only the
                // FrameInfo overload of applyExifToPhoto passes a location here; the other two
                // callers pass null.
                if(geoLocation != null && geoLocation.isLocationSet()) {
                    exifInterface.setLatLong(geoLocation.getLatitude(), geoLocation.getLongitude());
                }

                // The file itself is not changed until saveAttributes rewrites it.
                exifInterface.saveAttributes();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public static void applyExifToPhoto(Uri fileUri, FrameInfo frameInfo, GeoLocation geoLocation, Context activityContext) {
        ExifMetadata exifMetadata = new ExifMetadata();
        // The user comment is built from the frame info, the location and the device's default
        // time zone.
        exifMetadata.setUserCommentMetadata(frameInfo, geoLocation, TimeZone.getDefault());
        writeExifAttributes(fileUri, exifMetadata, geoLocation, activityContext);
    }

    public static void applyExifToPhoto(Uri fileUri, ExifMetadata exifMetadata, Context activityContext) {
        writeExifAttributes(fileUri, exifMetadata, null, activityContext);
    }

    /**
     * Copy certain EXIF data header values from source uri to the destination file.
     */
    public static void copyExifData(ContentResolver contentResolver, Uri sourceUri, String destFilePath) {
        // The source is read through the content resolver, so any Uri that can be opened works,
        // but the destination must be a file path. A null stream skips the copy.
        try(InputStream inputStream = contentResolver.openInputStream(sourceUri)) {

            if(inputStream != null) {
                ExifInterface sourceExifInterface = new ExifInterface(inputStream);
                ExifInterface destExifInterface = new ExifInterface(destFilePath);

                for(String exifTag : copyableExifTags) {
                    // Each tag is copied separately, so a tag that fails is logged and skipped
                    // without stopping the rest. A tag missing from the source is passed on as
                    // null.
                    try {
                        destExifInterface.setAttribute(exifTag, sourceExifInterface.getAttribute(exifTag));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                destExifInterface.saveAttributes();
            }

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Copy certain EXIF data header values from source uri to the destination uri.
     */
    public static void copyExifData(Uri sourceUri, Uri destUri, Context activityContext) {
        try {
            String sourceFilePath = FileUtils.getRealPathFromUri(sourceUri, activityContext);
            String destFilePath = FileUtils.getRealPathFromUri(destUri, activityContext);

            // Both Uris must resolve to file paths; otherwise nothing is copied.
            if(sourceFilePath != null && destFilePath != null) {
                ExifInterface sourceExifInterface = new ExifInterface(sourceFilePath);
                ExifInterface destExifInterface = new ExifInterface(destFilePath);

                for(String exifTag : copyableExifTags) {
                    try {
                        destExifInterface.setAttribute(exifTag, sourceExifInterface.getAttribute(exifTag));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                destExifInterface.saveAttributes();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static void updateExifToPhoto(Uri fileUri, ExifMetadata exifMetadata, FrameInfo frameInfo, Context activityContext) {
        // The caller's metadata object is changed in place to carry the new frame info, and is
        // then written back without GPS.
        exifMetadata.setFrameInfo(frameInfo);
        writeExifAttributes(fileUri, exifMetadata, null, activityContext);
    }
}
