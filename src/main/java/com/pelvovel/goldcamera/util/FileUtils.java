package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import timber.log.Timber;

/**
 * Resolves media URIs to file paths for code that needs a real file (EXIF, thumbnails).
 */
public class FileUtils {

    /**
     * File URIs and bare paths give their path, content URIs the MediaStore data column. Null when
     * no path can be found.
     */
    public static String getRealPathFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return getPath(context, uri);
        }
        // Some callers hand in Uri.parse(absolutePath), which has no scheme.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * The data column of a MediaStore content URI, or null.
     */
    public static String getPath(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            Timber.e(e, "No path for %s", uri);
        }
        return null;
    }
}
