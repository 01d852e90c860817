/*
 * Turns captured JPEG bytes into a saved photo and returns the content Uri that the media
 * repository assigns, or null on any failure. saveARPhoto stores the decoded bitmap as it is.
 * savePhoto mirrors front-camera shots, fits the photo into a fixed 1440x1080 landscape canvas,
 * draws an optional snapshot overlay rotated by -90 degrees on top, then turns the result to the
 * screen orientation. Both write a timestamp-named JPEG, apply EXIF through ExifUtil and then
 * register the file with CameraPlusUI's media repository.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;
import com.pelvovel.goldcamera.camera.CaptureRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class ContentUtil {

    public static Uri saveARPhoto(final Context activityContext, final byte[] data, CaptureRequest request) {

        long dateTaken = System.currentTimeMillis();

        Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        // Bytes that cannot be decoded end the save here, before any file is created.
        if(photoBitmap == null) {
            return null;
        }

        // The name has millisecond resolution, so two captures in the same second keep their own
        // files.
        String uniqueName = String.format("Camera_%s", new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date(dateTaken)));

        File outputFile;

        // From API 29 on, the JPEG is written to the app cache and reaches shared storage only
        // through addPhoto below. Earlier versions write straight into DCIM/Camera, and mkdirs
        // creates that folder if it is absent.
        if(Build.VERSION.SDK_INT >= 29) {
            outputFile = new File(activityContext.getCacheDir(), uniqueName + ".jpg");
        }
        else {
            outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            outputFile.mkdirs();
            outputFile = new File(outputFile, uniqueName + ".jpg");
        }

        // Quality is 100. A false return from compress is turned into an IOException, so the catch
        // deletes the partial file and the exists() check below reports failure.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            if (!photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw new IOException("JPEG compression failed");
            }
        } catch (IOException e) {
            Timber.e(e);
            outputFile.delete();
        }

        // Existence of the file serves as the success flag: a failed write has deleted the file,
        // so the method returns null.
        if (outputFile.exists()) {
            FrameInfo frameInfo = null;
            // Frame info reaches EXIF only when the overlay's content type is DEEP_AR; otherwise
            // the EXIF comment is built with null frame info.
            if(request.getOverlay() != null && request.getOverlay().getFrame().getFrameInfo().getContentType() == ContentType.DEEP_AR) {
                frameInfo = request.getOverlay().getFrame().getFrameInfo();
            }

            // The plain absolute path is parsed as a Uri, and ExifUtil hands it to
            // FileUtils.getRealPathFromUri to get a path back.
            Uri outputFileUri = Uri.parse(outputFile.getAbsolutePath());
            ExifUtil.applyExifToPhoto(outputFileUri, frameInfo, request.getGeoLocation(), activityContext);

            // dateTaken is passed for both time arguments, and the size recorded is that of the
            // decoded bitmap.
            MediaItem newPhoto =
                    CameraPlusUI.getMediaRepository().addPhoto(activityContext.getContentResolver(), outputFile, uniqueName, dateTaken, dateTaken,
                            request.getScreenOrientation().getAngle(), photoBitmap.getWidth(), photoBitmap.getHeight(), "Created by Camera+", request.getGeoLocation());

            if (newPhoto != null) {
                return newPhoto.getContentUri();
            }
        }

        return null;
    }

    public static Uri savePhoto(final Context activityContext, final byte[] data, File snapshot, CaptureRequest request) {
        Timber.d("Merging filter with photo");
        long start = System.currentTimeMillis();

        Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        if (photoBitmap == null)
            return null;

        Bitmap snapshotBitmap = null;

        if (snapshot != null && snapshot.exists()) {

            // If a snapshot file exists but cannot be decoded, the whole save is aborted. A null
            // or missing snapshot only means that no overlay is drawn.
            snapshotBitmap = BitmapFactory.decodeFile(snapshot.getAbsolutePath());

            if (snapshotBitmap == null)
                return null;

            Matrix matrix = new Matrix();
            // The snapshot is rotated -90 degrees here and later drawn at the canvas origin
            // without any scaling.
            matrix.postRotate(-90.0f);

            snapshotBitmap = Bitmap.createBitmap(snapshotBitmap, 0, 0, snapshotBitmap.getWidth(), snapshotBitmap.getHeight(), matrix, true);
        }

        String uniqueName = String.format("Camera_%s", new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date(start)));

        Matrix matrix = new Matrix();

        // Front-camera photos are mirrored horizontally about the bitmap centre, before any
        // scaling is applied.
        if (request.isFrontCamera()) {
            matrix.postScale(-1, 1, photoBitmap.getWidth() / 2f, photoBitmap.getHeight() / 2f);
        }

        float scale = 1;

        // A photo that is not already 1440x1080 is scaled to fit inside the canvas and then
        // centred. A 4000x3000 photo has the same 1.333 ratio, so scale = 1440/4000 = 0.36 and
        // both offsets are 0. A 1920x1080 photo is wider, so scale = 0.75, which gives 1440x810
        // with yOffset 135. A 1000x1000 photo is narrower, so scale = 1.08 and xOffset is 180,
        // which leaves empty bands at the sides.
        if (photoBitmap.getWidth() != 1440 || photoBitmap.getHeight() != 1080) {
            float bitmapAspectRatio = 1440f / 1080f;
            float actualAspectRatio = photoBitmap.getWidth() / (float) photoBitmap.getHeight();
            if (bitmapAspectRatio > actualAspectRatio) {
                scale = 1080f / (float) photoBitmap.getHeight();
            } else {
                scale = 1440f / (float) photoBitmap.getWidth();
            }

            matrix.postScale(scale, scale);

            float yOffset = (1080f - photoBitmap.getHeight() * scale) / 2f;
            float xOffset = (1440f - photoBitmap.getWidth() * scale) / 2f;
            matrix.postTranslate(xOffset, yOffset);
        }

        // The canvas is always 1440x1080 in the photo's pixel config. The snapshot is drawn after
        // the photo, so it lies on top.
        Bitmap finalImage = Bitmap.createBitmap(1440, 1080, photoBitmap.getConfig());
        Canvas canvas = new Canvas(finalImage);
        canvas.drawBitmap(photoBitmap, matrix, null);

        if (snapshotBitmap != null)
            canvas.drawBitmap(snapshotBitmap, 0, 0, null);

        // In portrait the landscape composite is rotated 90 degrees to 1080x1440. In reverse
        // landscape it is rotated 180 degrees. Any other orientation keeps the image as drawn.
        if (request.getScreenOrientation().isPortrait()) {
            Matrix mirrorMatrix = new Matrix();
            mirrorMatrix.postRotate(90);
            finalImage = Bitmap.createBitmap(finalImage, 0, 0, 1440, 1080, mirrorMatrix, true);
        } else if (request.getScreenOrientation() == ScreenOrientation.REVERSE_LANDSCAPE) {
            Matrix mirrorMatrix = new Matrix();
            mirrorMatrix.postRotate(180);
            finalImage = Bitmap.createBitmap(finalImage, 0, 0, 1440, 1080, mirrorMatrix, true);
        }

        File outputFile;

        if(Build.VERSION.SDK_INT >= 29) {
            outputFile = new File(activityContext.getCacheDir(), uniqueName + ".jpg");
        }
        else {
            outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            outputFile.mkdirs();
            outputFile = new File(outputFile, uniqueName + ".jpg");
        }

        // This write works the same way as in saveARPhoto: a compress failure deletes the file,
        // and the exists() check below then yields null.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            if (!finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw new IOException("JPEG compression failed");
            }
        } catch (IOException e) {
            Timber.e(e);
            outputFile.delete();
        }

        if (outputFile.exists()) {
            FrameInfo frameInfo = null;
            // Unlike saveARPhoto, this path takes the frame info from any overlay that has a
            // frame, whatever its content type.
            if(request.getOverlay() != null && request.getOverlay().getFrame() != null) {
                frameInfo = request.getOverlay().getFrame().getFrameInfo();
            }

            Uri outputFileUri = Uri.parse(outputFile.getAbsolutePath());
            ExifUtil.applyExifToPhoto(outputFileUri, frameInfo, request.getGeoLocation(), activityContext);

            Timber.d("Merging complete");
            // The size recorded is that of the rotated final image, for example 1080x1440 in
            // portrait.
            MediaItem newPhoto =
                    CameraPlusUI.getMediaRepository().addPhoto(activityContext.getContentResolver(), outputFile, uniqueName, start, start,
                            request.getScreenOrientation().getAngle(), finalImage.getWidth(), finalImage.getHeight(), "Created by Camera+", request.getGeoLocation());

            if (newPhoto != null) {
                return newPhoto.getContentUri();
            }
        }
        else {
            Timber.d("Merging failed");
        }

        return null;
    }
}
