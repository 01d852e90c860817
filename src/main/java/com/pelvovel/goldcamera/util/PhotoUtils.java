package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Date;

/**
 * Builds a gallery photo for a single URI handed to a screen.
 */
public class PhotoUtils {

    /**
     * Reads what MediaStore knows about the photo. The date taken is set only when MediaStore has
     * one, so callers can still fall back to EXIF (see GalleryPhoto.isRealDateAvailable).
     */
    public static ImageAlbumsUtils.GalleryPhoto loadPhoto(Context context, Uri uri) {
        ImageAlbumsUtils.GalleryPhoto photo = new ImageAlbumsUtils.GalleryPhoto();
        photo.setUri(uri.toString());
        photo.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);

        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            photo.setRealPath(uri.getPath());
            photo.setDateModified(new Date(new File(uri.getPath()).lastModified()));
            return photo;
        }

        String[] projection = {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.DESCRIPTION,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE
        };
        // Providers other than MediaStore drop the columns they don't know, hence the index checks.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                photo.setRealPath(getString(cursor, MediaStore.Images.ImageColumns.DATA));
                photo.setDescription(getString(cursor, MediaStore.Images.ImageColumns.DESCRIPTION));
                String dateTaken = getString(cursor, MediaStore.Images.ImageColumns.DATE_TAKEN);
                if (dateTaken != null) {
                    photo.setDateTaken(new Date(Long.parseLong(dateTaken)));
                }
                String dateModified = getString(cursor, MediaStore.Images.ImageColumns.DATE_MODIFIED);
                if (dateModified != null) {
                    // DATE_MODIFIED is in seconds.
                    photo.setDateModified(new Date(Long.parseLong(dateModified) * 1000));
                }
                String latitude = getString(cursor, MediaStore.Images.ImageColumns.LATITUDE);
                String longitude = getString(cursor, MediaStore.Images.ImageColumns.LONGITUDE);
                if (latitude != null && longitude != null) {
                    photo.setLatitude(Double.parseDouble(latitude));
                    photo.setLongitude(Double.parseDouble(longitude));
                }
            }
        }
        return photo;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }
}
