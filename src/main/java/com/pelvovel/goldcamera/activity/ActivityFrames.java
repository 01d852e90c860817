/*
 * Shows one gallery photo under a pager of frames and saves the photo with the chosen frame burned
 * in, with an optional date stamp. onCreate reads the intent extras, wires the check-in and pager
 * view models, and registers observers that keep the selected point of interest, the current page
 * and the date-stamp state in step. onResume posts a refresh that loads the rotated photo into the
 * zoom view and positions the stamp preview, using the frame geometry that layoutFrame stores.
 * Saving runs from the frame renderer callback onto the single-thread executor, through the
 * optional date-stamp render, into bitmap compositing and MediaSaver. It then returns to the UI
 * thread to copy EXIF data and update the in-memory album, and goes back to the executor for audio
 * tagging before the activity finishes.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.cameraplus.ui.gallery.ZoomImageView;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.cameraplus.sdk.util.BitmapUtils;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.FileUtils;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import timber.log.Timber;

/**
 * Holds the state for one editing session. Most fields are written in onCreate or by layout
 * callbacks on the UI thread and read later by the executor thread while saving.
 */
public class ActivityFrames extends AbstractAppPauseActivity {
    private CameraPlusPlatform platform;
    private GalleryFramePagerViewModel pagerViewModel;
    private String imageUrl;
    private ImageButton dateStampButton;
    private Button cancelButton;
    private Button saveButton;
    /**
     * Zoom and scroll taken from the intent. loadInitialZoom consumes it once and clears it, so
     * later resumes reload the bitmap without resetting the user's zoom.
     */
    private ZoomState pendingZoom;
    private ZoomImageView zoomImageView;
    /**
     * From the "landscape" extra. It selects the 4:3 crop band when saving, the scale type in
     * displayBitmap and the stamp position in positionDateStamp.
     */
    private boolean landscapePhoto;
    /**
     * frameHeight and frameTopMargin are set by layoutFrame and read by positionDateStamp. They
     * stay 0 until the posted layoutFrame has run.
     */
    private int frameHeight;
    private int frameTopMargin;
    private ImageView dateStampView;
    private GalleryCheckinController checkinController;
    private LoadingStatus loadingStatus;
    private LocationStatus locationStatus;
    /**
     * The stamp is previewed and burned in only when both showDateStamp and hasDateTaken are true.
     * hasDateTaken is set once in onCreate, while showDateStamp changes with page changes and
     * button taps.
     */
    private boolean showDateStamp;
    private boolean hasDateTaken;
    /**
     * Uppercased "MMM dd yyyy" text in US locale, built in onCreate and rendered again when
     * saving.
     */
    private String dateStampText;
    private AudioTagRepository audioTagRepository;
    /**
     * Makes sure the poiKey from the intent is matched against the check-in cells only on the
     * first non-null selection.
     */
    private boolean poiSelectionHandled;
    /**
     * Single-thread executor created in onCreate. Bitmap loading, saving and audio tagging
     * therefore run one after another off the UI thread.
     */
    private Executor executor;
    /**
     * A Handler made with no arguments binds to the looper of the thread that builds the activity,
     * so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept as a single instance so that removeCallbacks can cancel a hide that is still pending
     * before a new one is posted.
     */
    private final Runnable hideUiRunnable = this::hideSystemUi;
    private ScreenOrientation orientation;

    /**
     * Null locations are ignored, so the controller keeps the last real position it received.
     */
    private void onLocationChanged(Location location) {
        if (location != null) {
            GeoLocation geoLocation = new GeoLocation();
            geoLocation.setLocation(location);
            checkinController.updateLocation(geoLocation);
        }
    }

    /**
     * LiveData can deliver null, so only an explicit true stops the loading timer.
     */
    private void onPagesProcessed(Boolean areAllPagesProcessed) {
        if (areAllPagesProcessed != null && areAllPagesProcessed) {
            loadingStatus.finishLoadingTimer();
        }
    }

    /**
     * When the system bars come back (neither immersive-sticky nor hide-navigation is set), a hide
     * is scheduled 10 ms later. Any earlier pending hide is dropped first, so at most one is
     * queued.
     */
    private void onSystemUiVisibilityChanged(int i) {
        if ((i & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
            handler.removeCallbacks(hideUiRunnable);
            handler.postDelayed(hideUiRunnable, 10);
        }
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onSaveClicked(View view) {
        renderAndSave();
    }

    /**
     * Menu pages leave showDateStamp unchanged. Image and sticker frames default the stamp on only
     * when a time-travel check-in is in use and the frame does not already show a date or time.
     * Any other page type defaults the stamp on.
     */
    private void onPageChanged(FramePage framePage) {
        if (framePage == null || framePage.getFrameType() == FramePage.FrameType.MENU) {
            return;
        }

        if (framePage.getFrameType() == FramePage.FrameType.IMAGE || framePage.getFrameType() == FramePage.FrameType.STICKER) {
            showDateStamp = checkinController.isUsingTimeTravelCheckin() && (!framePage.getFrame().getFrameProperties().containsDateOrTime());
        } else {
            showDateStamp = true;
        }

        updateDateStampVisibility();
    }

    /**
     * A manual toggle that lasts only until the next page change recomputes the default.
     */
    private void onDateStampClicked(View view) {
        showDateStamp = !showDateStamp;
        updateDateStampVisibility();
    }

    /**
     * Enabling is set only in the hidden branch, where the button is disabled exactly when the
     * photo has no date taken. The shown branch is only reached when hasDateTaken is already true.
     */
    private void updateDateStampVisibility() {
        if (hasDateTaken && showDateStamp) {
            dateStampButton.setImageResource(R.drawable.ic_date_stamp_selected);
            dateStampView.setVisibility(View.VISIBLE);
        } else {
            dateStampButton.setImageResource(R.drawable.ic_date_stamp);
            dateStampView.setVisibility(View.GONE);
            dateStampButton.setEnabled(hasDateTaken);
        }
    }

    /**
     * A null page, a menu page or any non-frame page closes the screen without saving. Otherwise
     * the current frame is queued on the platform renderer, and its result continues in
     * renderDateStampAsync.
     */
    private void renderAndSave() {
        FramePage framePage = pagerViewModel.getCurrentPage().getValue();
        if (framePage == null || (framePage.getFrameType() != FramePage.FrameType.IMAGE && framePage.getFrameType() != FramePage.FrameType.STICKER)) {
            finish();
            return;
        }

        platform.getFrameRenderer().add(new FrameRenderTask(framePage.getFrame(), orientation, true, false, landscapePhoto,
                (frameRenderResult -> renderDateStampAsync(framePage, frameRenderResult))));
    }

    /**
     * Moves off the renderer's callback thread onto the executor, because the save path blocks on
     * FutureTask.get and Glide's get.
     */
    private void renderDateStampAsync(FramePage framePage, FrameRenderResult frameRenderResult) {
        executor.execute(() -> renderDateStamp(framePage, frameRenderResult));
    }

    /**
     * With a stamp, the text is rendered to a file first and saving continues in that callback.
     * Without one, saving starts right away with a null file, which skips the stamp drawing.
     */
    private void renderDateStamp(FramePage framePage, FrameRenderResult frameRenderResult) {
        if (hasDateTaken && showDateStamp) {
            platform.getDateStampRenderer().render(dateStampText, file -> saveWithDateStamp(framePage, frameRenderResult, file));
        } else {
            saveFramedPhoto(framePage, frameRenderResult, null);
        }
    }

    private void saveWithDateStamp(FramePage framePage, FrameRenderResult frameRenderResult, File ttfFile) {
        saveFramedPhoto(framePage, frameRenderResult, ttfFile);
    }

    /**
     * Must run on the UI thread because it touches the view. Building the drawing cache captures
     * the view as currently displayed, including the user's pan and zoom, rather than the original
     * photo.
     */
    private Bitmap captureZoomImage() {
        zoomImageView.setDrawingCacheEnabled(true);
        zoomImageView.buildDrawingCache(true);
        return Bitmap.createBitmap(zoomImageView.getDrawingCache(true));
    }

    /**
     * Runs on the executor thread. It composites the on-screen photo with the rendered frame,
     * crops and rotates the result to match the photo's shape and the screen orientation, draws
     * the stamp, and hands the encoded bytes to MediaSaver.
     */
    private void saveFramedPhoto(FramePage selectedPage, FrameRenderResult frameRenderResult, File ttfFile) {
        try {
            String imagePath = frameRenderResult.getFilterPath();
            String stickerPath = frameRenderResult.getStickerPath();

            Uri imageUri = Uri.parse(imageUrl);

            // A fixed 3:4 working canvas, the same size that loadRotatedBitmap requests from Glide
            // for the preview.
            final int surfaceWidth = 1080;
            final int surfaceHeight = 1440;

            // The view capture is wrapped in a FutureTask so it can run on the UI thread while
            // this thread waits in get(). A failure inside the capture comes back as the
            // ExecutionException caught below.
            FutureTask<Bitmap> captureTask = new FutureTask<>(this::captureZoomImage);
            runOnUiThread(captureTask);
            Bitmap bitmap = captureTask.get();

            // The capture is centred on the canvas. A 1080x1920 capture gets a y offset of
            // (1440-1920)/2 = -240, so 240 px are clipped at the top and at the bottom.
            Bitmap harvestBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, bitmap.getConfig());
            Canvas harvestCanvas = new Canvas(harvestBitmap);
            harvestCanvas.drawBitmap(bitmap, (surfaceWidth - bitmap.getWidth()) / 2.0f, (surfaceHeight - bitmap.getHeight()) / 2.0f, null);

            // The name has one-second resolution, so two saves within the same second produce the
            // same base name.
            String fileName = String.format("Camera_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
            MediaSaver mediaSaver = new MediaSaver(getContentResolver());

            GeoLocation currentImageGeoLocation = new GeoLocation();
            // The location comes first from the source photo's EXIF GPS tags, with city, state and
            // country filled in only when the user-comment tag parses as metadata. The album
            // entry's coordinates are the fallback when EXIF gave no position.
            ImageAlbumsUtils.GalleryPhoto selectedimagePhoto = ImageAlbumsUtils.getInstance().getCurrentImageUri();

            ExifInterface exifInterface = ImageAlbumsUtils.getInstance().getExifInterface(selectedimagePhoto);
            ExifMetadata exifMetadata = null;
            if (exifInterface != null) {
                exifMetadata = ExifMetadata.deserialize(exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));
                double[] latLong = exifInterface.getLatLong();
                if (latLong != null) {
                    currentImageGeoLocation.setLatitude(latLong[0]);
                    currentImageGeoLocation.setLongitude(latLong[1]);

                    if (exifMetadata != null) {
                        currentImageGeoLocation.setCity(exifMetadata.getCity());
                        currentImageGeoLocation.setState(exifMetadata.getState());
                        currentImageGeoLocation.setCountry(exifMetadata.getCountry());
                    }
                }
            }

            if (!currentImageGeoLocation.isLocationSet()) {
                currentImageGeoLocation.setLatitude(selectedimagePhoto.getLatitude());
                currentImageGeoLocation.setLongitude(selectedimagePhoto.getLongitude());
            }

            // No parsed metadata means the source was not written by this pipeline. The
            // saved-photo handler then writes frame info and this location into the new file's
            // EXIF.
            boolean useCurrentLocation = (exifMetadata == null);
            String description = "Created by Camera+";
            // Falls back to the current time when the album entry has no date taken.
            long dateTaken = selectedimagePhoto.getDateTaken() != null ? selectedimagePhoto.getDateTaken().getTime() : System.currentTimeMillis();

            if (selectedPage.getFrameType() == FramePage.FrameType.IMAGE) {
                // Glide's blocking get is allowed here only because this runs on the executor. The
                // frame overlay is loaded at canvas size and merged over the captured photo.
                Bitmap bitmapOverlay = Glide.with(this).asBitmap().load(imagePath).into(surfaceWidth, surfaceHeight).get();
                Bitmap imageOverlay = GeoFilterHelper.mergeImageAndTemplate(harvestBitmap, bitmapOverlay);

                // In portrait, a landscape photo is cut to a centred 4:3 band. For a 1080-wide
                // overlay, cropHeight is 1080*3/4 = 810 and the band starts at (1440-810)/2 = 315.
                if (orientation.isPortrait()) {
                    if (landscapePhoto) {
                        int cropHeight = imageOverlay.getWidth() * 3 / 4;
                        imageOverlay = Bitmap.createBitmap(imageOverlay, 0, (imageOverlay.getHeight() - cropHeight) / 2, imageOverlay.getWidth(), cropHeight);
                    }
                } else {
                    // In landscape, the result is rotated by the negative screen angle, which
                    // undoes the rotation applied to the preview. A landscape photo keeps the full
                    // 1080x1440 area, while a portrait photo keeps the 810-high band starting at y
                    // 315, the same band as the portrait crop. The source rectangle must fit
                    // inside the overlay or createBitmap throws.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-orientation.getAngle());

                    int truncatedPortraitHeight = landscapePhoto ? 1440 : 810;
                    imageOverlay = Bitmap.createBitmap(imageOverlay, 0, landscapePhoto ? 0 : 315, surfaceWidth, truncatedPortraitHeight, matrix, false);
                }

                // The stamp bitmap is drawn at the bottom-left corner with 16 dp padding. At
                // density 3 the padding is 48 px, so y = height - stampHeight - 48. A file that
                // fails to decode is skipped.
                if (ttfFile != null) {
                    Bitmap ttfBitmap = BitmapFactory.decodeFile(ttfFile.getAbsolutePath());
                    if (ttfBitmap != null) {
                        Canvas canvas = new Canvas(imageOverlay);

                        float padding = 16 * getResources().getDisplayMetrics().density;
                        float x = padding;
                        float y = imageOverlay.getHeight() - ttfBitmap.getHeight() - padding;
                        canvas.drawBitmap(ttfBitmap, x, y, null);
                    }
                }

                byte[] imageData = BitmapUtils.getByteDataFromBitmap(imageOverlay);
                // Width and height are taken after cropping. The callback receives the stored URI,
                // which may be null, and passes it with the location and EXIF decision to the
                // UI-thread handler.
                mediaSaver.addImage(
                        imageData,
                        fileName,
                        dateTaken,
                        System.currentTimeMillis(),
                        currentImageGeoLocation.getLocation(),
                        description,
                        imageOverlay.getWidth(),
                        imageOverlay.getHeight(),
                        0,
                        imageSavingUri -> runImageSaveOnUiThread(imageSavingUri, imageUri, useCurrentLocation, selectedPage, currentImageGeoLocation, description, selectedimagePhoto)
                );
            } else if (selectedPage.getFrameType() == FramePage.FrameType.STICKER) {
                // The sticker branch starts from the bare capture. When the renderer also produced
                // a filter image, that image is merged in first, and then the sticker is placed
                // using the sticker page's own data.
                Bitmap stickerBitmap = BitmapFactory.decodeFile(stickerPath);
                Bitmap stickerFrame = harvestBitmap;

                if (imagePath != null) {
                    Bitmap bitmapOverlay = Glide.with(this).asBitmap().load(imagePath).into(surfaceWidth, surfaceHeight).get();
                    Bitmap imageOverlay = GeoFilterHelper.mergeImageAndTemplate(harvestBitmap, bitmapOverlay);
                    stickerFrame = imageOverlay;
                }
                Bitmap frameOverlay = GeoFilterHelper.mergeImageAndSticker(stickerFrame, stickerBitmap, (StickerFramePage) selectedPage, 0);

                // Applies the same crop and rotation rules as the image branch, so both frame
                // types produce identical output shapes.
                if (orientation.isPortrait()) {
                    if (landscapePhoto) {
                        int cropHeight = frameOverlay.getWidth() * 3 / 4;
                        frameOverlay = Bitmap.createBitmap(frameOverlay, 0, (frameOverlay.getHeight() - cropHeight) / 2, frameOverlay.getWidth(), cropHeight);
                    }
                } else {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-orientation.getAngle());
                    int truncatedPortraitHeight = landscapePhoto ? 1440 : 810;
                    frameOverlay = Bitmap.createBitmap(frameOverlay, 0, landscapePhoto ? 0 : 315, surfaceWidth, truncatedPortraitHeight, matrix, false);
                }

                if (ttfFile != null) {
                    Bitmap ttfBitmap = BitmapFactory.decodeFile(ttfFile.getAbsolutePath());
                    if (ttfBitmap != null) {
                        Canvas canvas = new Canvas(frameOverlay);

                        float padding = 16 * getResources().getDisplayMetrics().density;
                        float x = padding;
                        float y = frameOverlay.getHeight() - ttfBitmap.getHeight() - padding;
                        canvas.drawBitmap(ttfBitmap, x, y, null);
                    }
                }

                byte[] imageData = BitmapUtils.getByteDataFromBitmap(frameOverlay);
                mediaSaver.addImage(
                        imageData,
                        fileName,
                        dateTaken,
                        System.currentTimeMillis(),
                        currentImageGeoLocation.getLocation(),
                        description,
                        frameOverlay.getWidth(),
                        frameOverlay.getHeight(),
                        0,
                        (imageSavedUri) -> runStickerSaveOnUiThread(imageSavedUri, imageUri, useCurrentLocation, selectedPage, currentImageGeoLocation, description, selectedimagePhoto)
                );
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                Toast.makeText(this, "Photo could not be saved", Toast.LENGTH_SHORT).show();
                finish();
            });
        }
    }

    /**
     * MediaSaver's callback thread is not assumed to be the UI thread, and the handler shows a
     * Toast and calls finish, so it is reposted.
     */
    private void runImageSaveOnUiThread(Uri imageSavedUri, Uri imageURL, boolean useCurrentLocation, FramePage selectedPage, GeoLocation imageGeoLocation, String description, ImageAlbumsUtils.GalleryPhoto selectedimagePhoto) {
        runOnUiThread(() -> onImagePhotoSaved(imageSavedUri, imageURL, useCurrentLocation, selectedPage, imageGeoLocation, description, selectedimagePhoto));
    }

    /**
     * Same hop as for image frames, leading to the sticker variant of the saved-photo handler.
     */
    private void runStickerSaveOnUiThread(Uri imageSavedUri, Uri imageURL, boolean useCurrentLocation, FramePage selectedPage, GeoLocation imageGeoLocation, String description, ImageAlbumsUtils.GalleryPhoto selectedimagePhoto) {
        runOnUiThread(() -> onStickerPhotoSaved(imageSavedUri, imageURL, useCurrentLocation, selectedPage, imageGeoLocation, description, selectedimagePhoto));
    }

    /**
     * A null URI means nothing was stored, so the screen just finishes after the toast. Otherwise
     * EXIF is copied from the source, and then overwritten with frame info and location when the
     * source had no metadata.
     */
    private void onImagePhotoSaved(Uri imageUri, Uri imageURL, boolean useCurrentLocation, FramePage selectedPage, GeoLocation imageGeoLocation, String description, ImageAlbumsUtils.GalleryPhoto selectedimagePhoto) {
        Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();

        if (imageUri != null) {
            ExifUtil.copyExifData(imageURL, imageUri, this);

            if (useCurrentLocation) {
                ExifUtil.applyExifToPhoto(imageUri, selectedPage.getFrame().getFrameInfo(), imageGeoLocation, this);
            }

            // Only when the current album is the camera bucket, or no album is set, is the new
            // photo prepended to the in-memory list so it appears first. The current selection is
            // cleared at that point, and audio tagging then runs on the executor before finishing.
            // Other albums finish without these steps.
            if (ImageAlbumsUtils.getInstance().getCurrentBucketName() == null || ImageAlbumsUtils.getInstance().getCurrentBucketName().equalsIgnoreCase("camera")) {
                ImageAlbumsUtils.GalleryPhoto newGalleryPhoto = new ImageAlbumsUtils.GalleryPhoto();

                newGalleryPhoto.setUri(imageUri.toString());
                newGalleryPhoto.setDescription(description);
                newGalleryPhoto.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                newGalleryPhoto.setDateTaken(selectedimagePhoto.getDateTaken());
                newGalleryPhoto.setLongitude(imageGeoLocation.getLongitude());
                newGalleryPhoto.setLatitude(imageGeoLocation.getLatitude());
                newGalleryPhoto.setRealPath(FileUtils.getRealPathFromUri(imageUri, this));

                ImageAlbumsUtils.getInstance().getListImages().add(0, newGalleryPhoto);
                ImageAlbumsUtils.getInstance().setCurrentImageUri(null);

                executor.execute(() -> tagImagePhotoAndFinish(newGalleryPhoto));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Mirrors onImagePhotoSaved step for step: EXIF copy, optional location write, album list
     * update for the camera bucket, then audio tagging and finish.
     */
    private void onStickerPhotoSaved(Uri imageUri, Uri imageURL, boolean useCurrentLocation, FramePage selectedPage, GeoLocation imageGeoLocation, String description, ImageAlbumsUtils.GalleryPhoto selectedimagePhoto) {
        Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();

        if (imageUri != null) {
            ExifUtil.copyExifData(imageURL, imageUri, this);

            if (useCurrentLocation) {
                ExifUtil.applyExifToPhoto(imageUri, selectedPage.getFrame().getFrameInfo(), imageGeoLocation, this);
            }

            if (ImageAlbumsUtils.getInstance().getCurrentBucketName() == null || ImageAlbumsUtils.getInstance().getCurrentBucketName().equalsIgnoreCase("camera")) {

                ImageAlbumsUtils.GalleryPhoto newGalleryPhoto = new ImageAlbumsUtils.GalleryPhoto();
                newGalleryPhoto.setUri(imageUri.toString());
                newGalleryPhoto.setDescription(description);
                newGalleryPhoto.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                newGalleryPhoto.setDateTaken(selectedimagePhoto.getDateTaken());

                newGalleryPhoto.setLongitude(imageGeoLocation.getLongitude());
                newGalleryPhoto.setLatitude(imageGeoLocation.getLatitude());
                newGalleryPhoto.setRealPath(FileUtils.getRealPathFromUri(imageUri, this));

                ImageAlbumsUtils.getInstance().getListImages().add(0, newGalleryPhoto);
                ImageAlbumsUtils.getInstance().setCurrentImageUri(null);

                executor.execute(() -> tagStickerPhotoAndFinish(newGalleryPhoto));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Reading and clearing pendingZoom makes the intent zoom apply only on the first resume. Later
     * resumes pass null and only reload the bitmap.
     */
    private void loadInitialZoom() {
        ZoomState initialZoom = pendingZoom;
        pendingZoom = null;

        executor.execute(() -> loadRotatedBitmap(initialZoom));
    }

    /**
     * Loads the photo on the executor rotated by the screen angle. The disk cache key combines the
     * URL and the angle, so each orientation caches its own rotated result. Failures are only
     * logged, which leaves the view empty.
     */
    private void loadRotatedBitmap(ZoomState initialZoom) {
        try {
            Bitmap bitmap = Glide.with(this).asBitmap().load(imageUrl).transform(new BitmapTransformation() {
                @Override
                protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation.getAngle());
                    return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, false);
                }

                @Override
                public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
                    messageDigest.update((imageUrl + orientation.getAngle()).getBytes());
                }
            }).submit(1080, 1440).get();

            zoomImageView.post(() -> {
                displayBitmap(bitmap, initialZoom);
            });
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
        }
    }

    /**
     * CENTER_CROP is used when the photo's shape matches the screen (landscape photo in landscape,
     * portrait photo in portrait), and FIT_CENTER otherwise. The zoom is posted so it applies
     * after the view has laid out the new bitmap.
     */
    private void displayBitmap(Bitmap bitmap, ZoomState initialZoom) {
        zoomImageView.setImageBitmap(bitmap);
        if (landscapePhoto ? !orientation.isPortrait() : orientation.isPortrait()) {
            zoomImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            zoomImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (initialZoom != null) {
            zoomImageView.post(() -> {
                applyZoom(initialZoom);
            });
        }
    }

    private void applyZoom(ZoomState initialZoom) {
        zoomImageView.setZoom(initialZoom.zoom, initialZoom.scrollX, initialZoom.scrollY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frames);
        // A transparent status bar is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        executor = Executors.newSingleThreadExecutor();

        imageUrl = getIntent().getStringExtra("imageURL");
        String poiKey = getIntent().getStringExtra("poiKey");
        boolean useTimeTravel = getIntent().getBooleanExtra("useTimeTravel", true);
        landscapePhoto = getIntent().getBooleanExtra("landscape", false);

        // ROTATION_90 maps to LANDSCAPE and ROTATION_270 to REVERSE_LANDSCAPE. Every other value,
        // including ROTATION_180, maps to PORTRAIT.
        int rotation = getIntent().getIntExtra("rotation", Surface.ROTATION_0);
        orientation = (rotation == Surface.ROTATION_90) ? ScreenOrientation.LANDSCAPE : ((rotation == Surface.ROTATION_270) ? ScreenOrientation.REVERSE_LANDSCAPE : ScreenOrientation.PORTRAIT);

        dateStampButton = findViewById(R.id.button_frames_stamp);
        dateStampView = findViewById(R.id.imageview_frames_date_stamp);

        // Scroll extras are fractions of the image, with 0.5 meaning centred, and are rotated into
        // the displayed image's axes. In LANDSCAPE, scrollX 0.2 and scrollY 0.7 become 0.3 and
        // 0.2. In REVERSE_LANDSCAPE they become 0.7 and 0.8. Without a "zoom" extra the view
        // starts centred at zoom 1.
        pendingZoom = new ZoomState();
        if (getIntent().hasExtra("zoom")) {
            pendingZoom.zoom = getIntent().getFloatExtra("zoom", 1.0f);

            float scrollX = getIntent().getFloatExtra("scrollX", 0.5f);
            float scrollY = getIntent().getFloatExtra("scrollY", 0.5f);

            if (orientation == ScreenOrientation.PORTRAIT) {
                pendingZoom.scrollX = scrollX;
                pendingZoom.scrollY = scrollY;
            } else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                pendingZoom.scrollX = scrollY;
                pendingZoom.scrollY = 1.0f - scrollX;
            } else {
                pendingZoom.scrollX = 1.0f - scrollY;
                pendingZoom.scrollY = scrollX;
            }
        } else {
            pendingZoom.zoom = 1.0f;
            pendingZoom.scrollX = 0.5f;
            pendingZoom.scrollY = 0.5f;
        }

        zoomImageView = findViewById(R.id.imageViewRaw);
        // A minimum below 1 lets the user zoom out past the initial fit.
        zoomImageView.setMinZoom(0.75f);
        cancelButton = findViewById(R.id.buttonCancel);
        saveButton = findViewById(R.id.buttonSave);
        cancelButton.setOnClickListener(this::onCancelClicked);

        platform = GoldCamera.getInstance().getPlatform();
        audioTagRepository = new AudioTagRepository(this);
        GalleryCheckinViewModel viewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);
        pagerViewModel = ViewModelProviders.of(this).get(GalleryFramePagerViewModel.class);
        pagerViewModel.setLandscapePhoto(landscapePhoto);
        loadingStatus = new LoadingStatus();
        AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);
        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        // The alert monitor combines location permission status, network status and the loading
        // state that the check-in controller also drives.
        AlertMonitor alertMonitor = new AlertMonitor(locationStatus, platform.getNetworkStatus(), loadingStatus.getLoadingState());
        checkinController = new GalleryCheckinController(platform, viewModel, loadingStatus, alertMonitor);

        viewModel.shouldUseTimeTravel().observe(this, this::onTimeTravelChanged);
        // The current album photo is dereferenced here and again below, so it must be set before
        // this screen starts.
        checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentImageUri());
        GoldCamera.getInstance().getLocation().observe(this, this::onLocationChanged);

        // The pager is seeded right away only when time travel is on. After that, the
        // shouldUseTimeTravel observer pushes the controller's location on each change.
        if (useTimeTravel) {
            pagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation());
        }

        viewModel.setUseTimeTravel(useTimeTravel);

        // The US locale keeps the month abbreviation in English before uppercasing. The rendered
        // stamp file becomes the preview image.
        if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getDateTaken() != null) {
            hasDateTaken = true;
            dateStampText = new SimpleDateFormat("MMM dd yyyy", Locale.US).format(ImageAlbumsUtils.getInstance().getCurrentImageUri().getDateTaken()).toUpperCase();
            platform.getDateStampRenderer().render(dateStampText, file -> showDateStampFile(file));
        }

        viewModel.getSelectedCell().observe(this, (cell) -> onCellSelected(viewModel, poiKey, cell));
        pagerViewModel.isMenuVisible().observe(this, this::setMenuVisible);
        pagerViewModel.getCurrentPage().observe(this, this::onPageChanged);
        pagerViewModel.getPages().observe(this, (pages) -> onPagesChanged(viewModel, pages));
        pagerViewModel.areAllPagesProcessed().observe(this, this::onPagesProcessed);

        // The tap handler is given a fallback that turns time travel off through the view model.
        AlertTapHandler alertTapHandler = new AlertTapHandler(this, permissionRequester, permissionChecker, GoldCamera.getInstance().getLocation(), () -> viewModel.setUseTimeTravel(false));
        AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        alertBoxController.getAlertBox().observe(this, (alertBox) -> observeAlertBox(alertTapHandler, viewModel, alertBox));

        saveButton.setOnClickListener(this::onSaveClicked);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);
        dateStampButton.setOnClickListener(this::onDateStampClicked);

        // Controls start in their non-menu state. layoutFrame is posted so the decor view has its
        // measured size when it runs.
        setMenuVisible(false);
        dateStampButton.post(this::layoutFrame);
    }

    /**
     * Positioning is posted so the view has been measured with the new image before its width and
     * height are used.
     */
    private void showDateStampFile(File file) {
        dateStampView.setImageURI(Uri.fromFile(file));
        dateStampView.post(this::positionDateStamp);
    }

    private void onTimeTravelChanged(Boolean shouldUseTimeTravel) {
        pagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation());
    }

    /**
     * Acts only once at least three pages exist. A user-chosen selection jumps once to index 2,
     * guarded by the view model's handled flag, and the loading timer stops.
     */
    private void onPagesChanged(GalleryCheckinViewModel viewModel, List<FramePage> pages) {
        if (pages != null && pages.size() >= 3) {
            if (viewModel.isUserSelected() && !viewModel.hasSelectionBeenHandled()) {
                viewModel.setSelectionHandled(true);

                pagerViewModel.setCurrentIndex(2);
            }

            loadingStatus.finishLoadingTimer();
        }
    }

    /**
     * While the menu is open, every control and the stamp preview are hidden. When it closes, the
     * buttons are rotated to the screen angle and the stamp follows the current date-stamp state.
     */
    private void setMenuVisible(boolean menuVisible) {
        if (menuVisible) {
            cancelButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            dateStampButton.setVisibility(View.INVISIBLE);
            dateStampView.setVisibility(View.GONE);
        } else {
            cancelButton.setRotation(orientation.getAngle());
            saveButton.setRotation(orientation.getAngle());
            dateStampButton.setRotation(orientation.getAngle());
            cancelButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            dateStampButton.setVisibility(View.VISIBLE);

            updateDateStampVisibility();
        }
    }

    /**
     * A null alert box is still passed on, which clears any alert shown by the view model.
     */
    private void observeAlertBox(AlertTapHandler alertTapHandler, GalleryCheckinViewModel viewModel, AlertBox alertBox) {
        if (alertBox != null) {
            alertBox.setOnTapListener(alertType -> handleAlertTap(alertTapHandler, alertType));
        }
        viewModel.setAlert(alertBox);
    }

    /**
     * Before the generic handling, a poor-connection tap pushes the current location again to
     * retry the check-in. An empty GeoLocation is sent when no location is known.
     */
    private void handleAlertTap(AlertTapHandler alertTapHandler, AlertType alertType) {
        if (alertType == AlertType.PoorInternetConnection) {
            GeoLocation currentLocation = new GeoLocation();
            Location location = GoldCamera.getInstance().getLocation().getValue();
            if (location != null) {
                currentLocation.setLocation(location);
            }
            checkinController.updateLocation(currentLocation);
        }

        alertTapHandler.handleAlert(alertType);
    }

    /**
     * On the first non-null selection, the poiKey from the intent is looked up among the cells. If
     * it is found, that cell is selected, which fires this observer again past the guard, and the
     * method returns. Otherwise, or on later selections, loading starts for the selected cell's
     * point of interest. poiKey is dereferenced in the loop, so the intent must carry it.
     */
    private void onCellSelected(GalleryCheckinViewModel viewModel, String poiKey, CheckinMenuCell checkinMenuCell) {
        if (checkinMenuCell != null) {
            if (!poiSelectionHandled) {
                poiSelectionHandled = true;

                // The guard is already set at this point, so when cells are not ready the intent
                // key is never matched. This selection is dropped, and the next one loads
                // normally.
                if (viewModel.getCells().getValue() == null) {
                    return;
                }

                List<CheckinMenuCell> cells = viewModel.getCells().getValue();
                int selectedCellIndex = -1;

                for (int i = 0; i < cells.size() && (selectedCellIndex == -1); ++i) {
                    if (poiKey.equals(cells.get(i).getFrameGroup().getPointOfInterest().getId())) {
                        selectedCellIndex = i;
                    }
                }

                if (selectedCellIndex != -1) {
                    viewModel.selectCell(selectedCellIndex, true);
                    return;
                }
            }

            loadingStatus.startLoadingTimer(checkinMenuCell.getTitle());
            pagerViewModel.setPoi(checkinMenuCell.getFrameGroup().getPointOfInterest());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The overlay refresh is posted so it runs after layout, when frameHeight and the view
        // sizes are known.
        locationStatus.onActivityResume();

        dateStampButton.post(this::refreshOverlay);
    }

    /**
     * Only the first call applies the intent zoom, because loadInitialZoom clears it. Every call
     * repositions the stamp.
     */
    private void refreshOverlay() {
        loadInitialZoom();
        positionDateStamp();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-enters fullscreen without hiding navigation. The visibility listener
        // then schedules hideSystemUi to add immersive mode.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Sticky immersive mode hides both the status bar and the navigation bar while laying content
     * out beneath them.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


    private void layoutFrame() {
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        // The frame is a 3:4 area centred vertically in the window.
        frameHeight = (int) (width * 4.0f / 3.0f);
        frameTopMargin = (height - frameHeight) / 2;
        pagerViewModel.setOrientation(orientation, width, height);
        pagerViewModel.setFrameTopMargin(frameTopMargin);
    }

    /**
     * Places the stamp preview over the bottom-left corner of the visible photo as the saved image
     * would show it. It uses the frame geometry from layoutFrame, and the 7/32 and 25/32 factors
     * are the top and bottom of a centred 4:3 band inside the 3:4 frame, since (1-9/16)/2 = 7/32.
     */
    private void positionDateStamp() {
        Point dimensions = new Point();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(dimensions);

        // The part of the window height that lies outside the display size reported by the window
        // manager, which is subtracted in the rotated cases.
        int margin = getWindow().getDecorView().getHeight() - dimensions.y;
        float edgeMargin = 16 * getResources().getDisplayMetrics().density;

        if (orientation.isPortrait()) {
            dateStampView.setX(edgeMargin);

            if (landscapePhoto) {
                // For frameHeight 1440 and top margin 450, the band's bottom is at 450 + 1125 =
                // 1575, and the stamp's bottom sits 16 dp above it.
                dateStampView.setY(frameTopMargin + (frameHeight * 25.0f) / 32.0f - dateStampView.getHeight() - edgeMargin);
            } else {
                dateStampView.setY(frameTopMargin + frameHeight - dateStampView.getHeight() - edgeMargin);
            }
        } else if (orientation == ScreenOrientation.LANDSCAPE) {
            // Rotation pivots on the view's centre, so half the width is subtracted and half the
            // height added to put the rotated stamp's edge at edgeMargin.
            dateStampView.setRotation(90);
            dateStampView.setX(edgeMargin - dateStampView.getWidth() / 2.0f + dateStampView.getHeight() / 2.0f);

            if (landscapePhoto) {
                dateStampView.setY(frameTopMargin + dateStampView.getWidth() / 2.0f + edgeMargin - dateStampView.getHeight() / 2.0f - margin);
            } else {
                dateStampView.setY(frameTopMargin + edgeMargin + dateStampView.getWidth() / 2.0f - dateStampView.getHeight() / 2.0f - margin + (frameHeight * 7.0f) / 32.0f);
            }
        } else {
            // In reverse landscape the stamp is rotated the other way and anchored to the right
            // edge of the display.
            dateStampView.setRotation(270);
            dateStampView.setX(dimensions.x - dateStampView.getWidth() / 2.0f - dateStampView.getHeight() / 2.0f - edgeMargin);

            if (landscapePhoto) {
                dateStampView.setY(frameTopMargin + frameHeight - dateStampView.getWidth() / 2.0f - dateStampView.getHeight() / 2.0f - edgeMargin - margin);
            } else {
                dateStampView.setY(frameTopMargin + (frameHeight * 25.0f) / 32.0f - dateStampView.getWidth() / 2.0f - dateStampView.getHeight() / 2.0f - edgeMargin - margin);
            }
        }

        dateStampView.requestLayout();
    }

    /**
     * Runs on the executor so the repository work stays off the UI thread. finish is posted back
     * to the UI thread once tagging is done.
     */
    private void tagImagePhotoAndFinish(ImageAlbumsUtils.GalleryPhoto newGalleryPhoto) {
        addAudioTagToPhoto(newGalleryPhoto);

        runOnUiThread(this::finish);
    }

    /**
     * Same sequence as tagImagePhotoAndFinish, used after a sticker save.
     */
    private void tagStickerPhotoAndFinish(ImageAlbumsUtils.GalleryPhoto newGalleryPhoto) {
        addAudioTagToPhoto(newGalleryPhoto);

        runOnUiThread(this::finish);
    }

    /**
     * Looks up the audio tag recorded for the source photo's file path and attaches the same audio
     * file to the new photo's path. It does nothing when the source path cannot be resolved or has
     * no tag.
     */
    private void addAudioTagToPhoto(ImageAlbumsUtils.GalleryPhoto newGalleryPhoto) {
        Uri imageUri = Uri.parse(imageUrl);
        String imagePath = FileUtils.getRealPathFromUri(imageUri, this);
        if (imagePath == null) {
            return;
        }

        AudioTagEntity audioTagEntity = audioTagRepository.getAudioTag(imagePath);
        if (audioTagEntity == null) {
            return;
        }

        audioTagRepository.addAudioTag(new File(audioTagEntity.getPath()), newGalleryPhoto.getRealPath());
    }

    /**
     * Zoom factor plus scroll position as fractions of the image on each axis, where 0.5 is
     * centred, as rotated by onCreate for the current orientation.
     */
    private static class ZoomState {
        private float zoom;
        private float scrollX;
        private float scrollY;
    }
}
