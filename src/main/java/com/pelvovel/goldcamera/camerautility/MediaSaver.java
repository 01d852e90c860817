package com.pelvovel.goldcamera.camerautility;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Saves JPEG bytes as a new photo in the gallery through the UI media repository, off the main
 * thread.
 */
public class MediaSaver {
    private final ContentResolver contentResolver;
    // One worker, so saves complete in the order they were asked for.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MediaSaver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * The listener runs on the saving thread with the new photo's content Uri, or null when the
     * photo could not be saved.
     */
    public void addImage(byte[] jpeg, String title, long dateTaken, long dateModified,
                         Location location, String description, int width, int height,
                         int orientation, Callback<Uri> listener) {
        executor.execute(() -> listener.onComplete(saveImage(jpeg, title, dateTaken, dateModified,
                location, description, width, height, orientation)));
    }

    private Uri saveImage(byte[] jpeg, String title, long dateTaken, long dateModified,
                          Location location, String description, int width, int height,
                          int orientation) {
        // From Android 10 the bytes are copied into MediaStore, so a temporary file will do;
        // before that MediaStore points at the file, which then has to live in DCIM/Camera.
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(System.getProperty("java.io.tmpdir"), title + ".jpg");
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            dir.mkdirs();
            file = new File(dir, title + ".jpg");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }

        GeoLocation geoLocation = new GeoLocation();
        geoLocation.setLocation(location);
        MediaItem mediaItem = CameraPlusUI.getMediaRepository().addPhoto(contentResolver, file, title,
                dateTaken, dateModified, orientation, width, height, description, geoLocation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file.delete();
        }
        return mediaItem != null ? mediaItem.getContentUri() : null;
    }
}
