/*
 * Shows one photo whose URI string arrives in the intent extra "photoUri", lets the user pick a
 * check-in location and a frame page, and saves the photo composited with that frame as a new
 * gallery image. onCreate registers LiveData observers on the check-in, frame pager and share view
 * models, then queues loadPhoto on a single-thread executor. loadPhoto starts a time-travel
 * check-in back on the UI thread, and each orientation change reloads the bitmap on the same
 * executor. A save queues a frame render, composites the bitmap with the rendered overlay or
 * sticker on the executor, and then copies EXIF and reloads the saved image on the UI thread. Bar
 * and blocker visibility is recomputed from three visibility flags whenever any of them changes.
 */
package com.pelvovel.goldcamera.launchgallery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.ui.util.MathUtils;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.common.OrientationListener;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerViewModel;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.ShareDialogFragment;
import com.pelvovel.goldcamera.share.ShareDialogViewModel;
import com.pelvovel.cameraplus.sdk.util.BitmapUtils;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.FileUtils;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.util.PhotoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class LaunchGalleryActivity extends AbstractAppPauseActivity {

    /**
     * Source image for loading and saving. After a successful save it points at the saved image,
     * so later loads and saves start from the framed result.
     */
    private Uri photoUri;
    private ImageButton settingsButton;
    private LoadingStatus loadingStatus;
    /**
     * Display size, read once in onCreate and passed with every orientation to both the check-in
     * and frame pager view models.
     */
    private Point screenSize;
    /**
     * Single worker thread, so loadPhoto, loadBitmap and renderFramedPhoto never overlap and run
     * in the order they are queued.
     */
    private Executor executor;

    private GalleryCheckinViewModel checkinViewModel;
    private ShareDialogViewModel shareDialogViewModel;
    private FramePagerViewModel framePagerViewModel;
    private GalleryCheckinController checkinController;
    private LocationStatus locationStatus;

    private OrientationListener orientationListener;
    /**
     * Set on the executor by loadPhoto and null until then, which onSaveClicked checks before
     * rendering.
     */
    private ImageAlbumsUtils.GalleryPhoto galleryPhoto;

    private View blockerView;
    private View topBar;
    private View bottomBar;
    private View shareContainer;
    /**
     * Written by loadBitmap on the executor and used by renderFramedPhoto as the base layer of
     * every saved image.
     */
    private Bitmap photoBitmap;
    private ImageView photoView;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive flags are reapplied on each focus gain, so fullscreen returns after focus has
        // left the window, for example to the settings popup.
        if (hasFocus) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launchgallery);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        executor = Executors.newSingleThreadExecutor();
        // Without the extra, the activity finishes before any view or view model is set up, so no
        // observer or executor task is ever started.
        String photoUriObject = getIntent().getStringExtra("photoUri");

        if (photoUriObject != null) {
            photoUri = Uri.parse(photoUriObject);
        } else {
            finish();
            return;
        }

        topBar = findViewById(R.id.container_launchgallery_topbar);
        bottomBar = findViewById(R.id.container_launchgallery_bottombar);
        ImageButton shareButton = findViewById(R.id.imagebutton_launchgallery_share);
        settingsButton = findViewById(R.id.imagebutton_launchgallery_settings);
        blockerView = findViewById(R.id.view_launchgallery_blocker);
        photoView = findViewById(R.id.imageview_launchgallery_photo);

        shareDialogViewModel = ViewModelProviders.of(this).get(ShareDialogViewModel.class);

        checkinViewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);
        // The check-in menu starts hidden, so the photo is shown with its bars.
        checkinViewModel.showMenu(false);
        checkinViewModel.isMenuVisible().observe(this, this::onMenuVisibleChanged);
        GoldCamera.getInstance().getLocation().observe(this, this::onLocationChanged);
        AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);
        // LocationStatus and the location observer below share the app-wide location LiveData.
        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        loadingStatus = new LoadingStatus();
        // The monitor combines location, network and loading state; the box controller turns them
        // into AlertBox values, which showAlert hands to the check-in view model.
        AlertMonitor alertMonitor = new AlertMonitor(locationStatus, GoldCamera.getInstance().getPlatform().getNetworkStatus(), loadingStatus.getLoadingState());
        checkinController = new GalleryCheckinController(GoldCamera.getInstance().getPlatform(), checkinViewModel, loadingStatus, alertMonitor);

        // disableTimeTravel is given to the tap handler as a callback, so an alert tap can turn
        // off time-travel check-in.
        AlertTapHandler tapHandler = new AlertTapHandler(this, permissionRequester, permissionChecker, GoldCamera.getInstance().getLocation(), this::disableTimeTravel);

        AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        alertBoxController.getAlertBox().observe(this, x -> showAlert(tapHandler, x));

        ImageButton openButton = findViewById(R.id.imagebutton_launchgallery_open);
        openButton.setOnClickListener(this::onOpenClicked);

        settingsButton.setOnClickListener(this::onSettingsClicked);

        findViewById(R.id.imagebutton_launchgallery_filter).setOnClickListener(this::onFilterClicked);

        blockerView.setOnClickListener(this::onBlockerClicked);
        framePagerViewModel = ViewModelProviders.of(this).get(FramePagerViewModel.class);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        // Portrait is assumed until the orientation listener reports its first value through
        // applyOrientation.
        framePagerViewModel.setOrientation(ScreenOrientation.PORTRAIT, screenSize.x, screenSize.y);
        checkinViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, screenSize.x, screenSize.y);
        checkinViewModel.getSelectedCell().observe(this, this::onCellSelected);
        framePagerViewModel.isMenuVisible().observe(this, this::onPagerMenuVisibleChanged);
        framePagerViewModel.getPages().observe(this, this::onPagesLoaded);
        framePagerViewModel.areAllPagesProcessed().observe(this, this::onAllPagesProcessed);

        Button saveButton = findViewById(R.id.button_launchgallery_save);
        saveButton.setOnClickListener(this::onSaveClicked);

        shareButton.setOnClickListener(this::onShareClicked);
        shareDialogViewModel.isVisible().observe(this, this::onShareVisibleChanged);

        View filterButton = findViewById(R.id.container_launchgallery_filter);
        shareContainer = findViewById(R.id.container_launchgallery_share);
        TextView filterTextView = findViewById(R.id.textview_launchgallery_filter);

        orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        // The buttons are captured here because only shareContainer is kept as a field;
        // applyOrientation rotates all of them together.
        orientationListener.getOrientation().observe(this, orientation -> this.applyOrientation(saveButton, filterButton, filterTextView, openButton, orientation));
        checkinViewModel.getSpaceTimeLocation().observe(this, this::onSpaceTimeLocationChanged);

        // Loading starts only after every observer is registered.
        loadPhotoAsync();
    }

    /**
     * Runs on the UI thread through postImageSaved. A null uriSaved shows only the toast.
     * Otherwise EXIF is copied from the source to the new file. When bookmark is true (the source
     * held no ExifMetadata in its user comment), frame info and location are also written. The
     * activity is then pointed at the saved image and its bitmap reloaded.
     */
    private void onImageSaved(Uri uriSaved, Uri fromUri, boolean bookmark, FramePage currentPage, GeoLocation geoLocation, long dateTaken) {
        Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT ).show();

        if (uriSaved != null) {
            ExifUtil.copyExifData(fromUri, uriSaved, this);

            if (bookmark) {
                ExifUtil.applyExifToPhoto(uriSaved, currentPage.getFrame().getFrameInfo(), geoLocation, this);
            }

            photoUri = uriSaved;
            galleryPhoto.setUri(uriSaved.toString());
            galleryPhoto.setRealPath(FileUtils.getRealPathFromUri(photoUri, this));
            galleryPhoto.setDateModified(new Date(dateTaken));
            loadBitmapInBackground();
        }
    }

    /**
     * The same steps as onImageSaved, reached through postStickerImageSaved for sticker pages.
     */
    private void onStickerImageSaved(Uri uriSaved, Uri fromUri, boolean bookmark, FramePage currentPage, GeoLocation geoLocation, long dateTaken) {
        Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT ).show();

        if (uriSaved != null) {
            ExifUtil.copyExifData(fromUri, uriSaved, this);

            if (bookmark) {
                ExifUtil.applyExifToPhoto(uriSaved, currentPage.getFrame().getFrameInfo(), geoLocation, this);
            }

            photoUri = uriSaved;
            galleryPhoto.setUri(uriSaved.toString());
            galleryPhoto.setRealPath(FileUtils.getRealPathFromUri(photoUri, this));
            galleryPhoto.setDateModified(new Date(dateTaken));
            loadBitmapInBackground();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the share dialog fragment hosted in this layout.
        ShareDialogFragment shareDialogFragment = (ShareDialogFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_launchgallery_share);
        shareDialogFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back has three steps: an open share dialog is hidden first; if the check-in menu is
        // visible the activity finishes; otherwise the menu is opened. From the plain photo, one
        // back opens the menu and a second one leaves. A null flag counts as false.
        if (shareDialogViewModel.isVisible().getValue() != null && shareDialogViewModel.isVisible().getValue()) {
            shareDialogViewModel.hide();
        } else if (checkinViewModel.isMenuVisible().getValue() != null && checkinViewModel.isMenuVisible().getValue()) {
            finish();
        } else {
            checkinViewModel.showMenu(true);
        }
    }

    private void loadPhotoAsync() {
        // Queued behind any earlier executor task.
        executor.execute(this::loadPhoto);
    }

    private void loadBitmapInBackground() {
        // Also called after each orientation change and after each save, so the displayed bitmap
        // follows photoUri.
        executor.execute(this::loadBitmap);
    }

    private void openFeedback(View view) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        this.startActivity(intent);
    }

    private void openPrivacyPolicy(View view) {
        String privacyPolicyUrl = "https://legal.example/privacypolicy.html";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
        startActivity(intent);
    }

    private void openTermsOfUse(View view) {
        String termsOfUseUrl = "https://legal.example/termsofuse.html";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfUseUrl));
        startActivity(intent);
    }

    private void openAppSettings(View view) {
        Intent appPermissionsPageIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app's own details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        appPermissionsPageIntent.setData(uri);
        startActivity(appPermissionsPageIntent);
    }

    private void onMenuVisibleChanged(Boolean isMenuVisible) {
        updateBarsVisibility();
    }

    private void onShareVisibleChanged(Boolean isShareVisible) {
        updateBarsVisibility();
    }

    private void onPagerMenuVisibleChanged(Boolean isMenuVisible) {
        updateBarsVisibility();
    }

    private void hideBars() {
        // Only bars that are currently VISIBLE are animated, so repeated calls do not restart the
        // slide. INVISIBLE keeps the bar's layout space, so topBar keeps a height for
        // updateFrameTopMargin.
        if (topBar.getVisibility() == View.VISIBLE) {
            Animation topSlide = AnimationUtils.loadAnimation(LaunchGalleryActivity.this, R.anim.slide_out_up);
            topBar.startAnimation(topSlide);
            topBar.setVisibility(View.INVISIBLE);
        }

        if (bottomBar.getVisibility() == View.VISIBLE) {
            Animation bottomSlide = AnimationUtils.loadAnimation(LaunchGalleryActivity.this, R.anim.bottom_down);
            bottomBar.startAnimation(bottomSlide);
            bottomBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The mirror of hideBars: only INVISIBLE bars slide back in.
     */
    private void showBarsIfHidden() {
        if (topBar.getVisibility() == View.INVISIBLE) {
            Animation topSlide = AnimationUtils.loadAnimation(LaunchGalleryActivity.this, R.anim.slide_in_down);
            topBar.startAnimation(topSlide);
            topBar.setVisibility(View.VISIBLE);
        }

        if (bottomBar.getVisibility() == View.INVISIBLE) {
            Animation bottomSlide = AnimationUtils.loadAnimation(LaunchGalleryActivity.this, R.anim.bottom_up);
            bottomBar.startAnimation(bottomSlide);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void onSettingsClicked(View view) {
        showSettingsPopup();
    }

    private void onOpenClicked(View view) {
        checkinViewModel.showMenu(true);
    }

    private void onFilterClicked(View view) {
        checkinViewModel.showMenu(true);
    }

    /**
     * The blocker covers the photo while a menu or dialog is open, and a tap on it closes both the
     * check-in menu and the share dialog.
     */
    private void onBlockerClicked(View view) {
        checkinViewModel.hideMenu(true);
        shareDialogViewModel.hide();
    }

    /**
     * Time-travel check-in works from the loaded photo record, so it is called only after
     * loadPhoto has set galleryPhoto.
     */
    private void checkinWithTimeTravel() {
        checkinController.runTimeTravelCheckin(galleryPhoto);
    }

    private void onAlertTapped(AlertTapHandler tapHandler, AlertType alertType) {
        // A poor-connection alert is retried here. In time-travel mode the photo check-in is
        // rerun. Otherwise the current device location is resent, or an empty GeoLocation if none
        // is known yet. Every other alert type goes to the tap handler.
        if (alertType == AlertType.PoorInternetConnection) {
            if (checkinController.isUsingTimeTravelCheckin()) {
                checkinController.runTimeTravelCheckin(galleryPhoto);
            } else {
                GeoLocation geoLocation = new GeoLocation();
                android.location.Location androidLocation = GoldCamera.getInstance().getLocation().getValue();

                if (androidLocation != null) {
                    geoLocation.setLocation(androidLocation);
                }

                checkinController.updateLocation(geoLocation);
            }
        } else {
            tapHandler.handleAlert(alertType);
        }
    }

    private void onCellSelected(CheckinMenuCell cell) {
        // The loading timer starts only for selections the view model marks as user-made, but any
        // non-null cell moves the frame pager to that cell's point of interest.
        if (cell != null && checkinViewModel.isUserSelected()) {
            loadingStatus.startLoadingTimer(cell.getTitle());
        }
        if (cell != null) {
            framePagerViewModel.setPoi(cell.getFrameGroup().getPointOfInterest());
        }
    }

    private void onAllPagesProcessed(Boolean areAllProcessed) {
        // A null flag is treated as not yet processed.
        if (areAllProcessed != null && areAllProcessed) {
            loadingStatus.finishLoadingTimer();
        }
    }

    private void onPagesLoaded(List<FramePage> pages) {
        // Lists with fewer than 4 pages are ignored. For a user selection not yet handled, the
        // pager jumps once: to index 2 when there are exactly 4 pages, to index 3 when there are
        // more (e.g. 6 pages gives index 3). The handled flag stops later page updates from moving
        // the pager again.
        if (pages != null && pages.size() >= 4) {
            if (checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
                checkinViewModel.setSelectionHandled(true);

                if (pages.size() == 4) {
                    framePagerViewModel.setCurrentIndex(2);
                } else {
                    framePagerViewModel.setCurrentIndex(3);
                }

                checkinViewModel.hideMenu(true);
                loadingStatus.finishLoadingTimer();
            }
        }
    }

    private void showAlert(AlertTapHandler tapHandler, AlertBox alertBox) {
        // A null alert is still passed on, which clears the alert shown by the check-in view
        // model.
        if (alertBox != null) {
            alertBox.setOnTapListener(x -> onAlertTapped(tapHandler, x));
        }

        checkinViewModel.setAlert(alertBox);
    }

    private void onLocationChanged(Location location) {
        // A null location is skipped, so the controller keeps its last location.
        if (location != null)
        {
            GeoLocation geoLocation = new GeoLocation();
            geoLocation.setLocation(location);
            checkinController.updateLocation(geoLocation);
        }
    }

    private void disableTimeTravel() {
        checkinViewModel.setUseTimeTravel(false);
    }

    private void onSpaceTimeLocationChanged(SpaceTimeLocation spaceTimeLocation) {
        framePagerViewModel.setSpaceTimeLocation(spaceTimeLocation);
    }

    private void onSaveClicked(View view) {
        ScreenOrientation orientation = orientationListener.getOrientation().getValue();
        FramePage page = framePagerViewModel.getCurrentPage().getValue();

        // Saving needs the photo loaded by loadPhoto, its bitmap loaded by loadBitmap and a current
        // page that is an image or sticker frame. Any other page type does nothing on save.
        if (galleryPhoto != null && photoBitmap != null && page != null && (page.getFrameType() == FramePage.FrameType.IMAGE || page.getFrameType() == FramePage.FrameType.STICKER)) {
            // The orientation at tap time is used both for the render task and for the later
            // composite. The render callback goes through renderFrameAsync, so compositing runs on
            // the executor after any pending bitmap load.
            FrameRenderTask renderTask = new FrameRenderTask(page.getFrame(), orientation, true, false, result -> renderFrameAsync(page, orientation, result));
            GoldCamera.getInstance().getPlatform().getFrameRenderer().add(renderTask);
        }
    }

    /**
     * Moves compositing off the renderer's callback thread onto the single executor, keeping it
     * ordered with loadBitmap.
     */
    private void renderFrameAsync(FramePage page, ScreenOrientation orientation, FrameRenderResult result) {
        executor.execute(() -> renderFramedPhotoInBackground(page, result, orientation));
    }

    private void renderFramedPhotoInBackground(FramePage page, FrameRenderResult result, ScreenOrientation orientation) {
        renderFramedPhoto(page, result, orientation);
    }

    private void onShareClicked(View view) {
        showShareDialog();
    }

    private void applyOrientation(Button saveButton, View filterButton, TextView filterTextView, ImageButton openButton, ScreenOrientation orientation) {
        // A null orientation changes nothing.
        if (orientation != null) {
            checkinViewModel.setScreenOrientation(orientation, screenSize.x, screenSize.y);
            framePagerViewModel.setOrientation(orientation, screenSize.x, screenSize.y);
            // The shortest rotation from the save button's current angle to the target is reused
            // for the filter and share views, which relies on the three views always having the
            // same rotation.
            float saveRotation = MathUtils.getShortestRotation(saveButton.getRotation(), orientation.getAngle());
            saveButton.animate().rotationBy(saveRotation).setDuration(200L).start();
            saveButton.setText(orientation.isPortrait() ? R.string.launchgallery_save : R.string.launchgallery_savelandscape);
            filterButton.animate().rotationBy(saveRotation).setDuration(200L).start();
            filterTextView.setText(orientation.isPortrait() ? R.string.launchgallery_filter : R.string.launchgallery_filterlandscape);
            shareContainer.animate().rotationBy(saveRotation).setDuration(200L).start();
            // For LANDSCAPE the open button takes the REVERSE_LANDSCAPE angle, so it turns the
            // other way from the other controls.
            int openRotationAngle = orientation == ScreenOrientation.LANDSCAPE ? ScreenOrientation.REVERSE_LANDSCAPE.getAngle() : orientation.getAngle();
            float openRotation = MathUtils.getShortestRotation(openButton.getRotation(), openRotationAngle);
            openButton.animate().rotationBy(openRotation).setDuration(200L).start();
            // The bitmap is reloaded and the top margin recomputed on each orientation change.
            loadBitmapInBackground();
            // Posted so the margin is read from topBar after its pending layout pass.
            topBar.post(this::updateFrameTopMargin);
        }
    }

    private void updateFrameTopMargin() {
        framePagerViewModel.setFrameTopMargin(topBar.getHeight());
    }

    /**
     * Runs on the executor. The photo record is read here, the controller's SpaceTimeLocation is
     * passed to the pager, and the check-in that needs galleryPhoto is sent back to the UI thread.
     */
    private void loadPhoto() {
        galleryPhoto = PhotoUtils.loadPhoto(this, photoUri);
        framePagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation());
        runOnUiThread(this::checkinWithTimeTravel);
    }

    private void showPhotoBitmap() {
        photoView.setImageBitmap(photoBitmap);
    }

    /**
     * Blocks on the Glide future, so it must run off the UI thread. fitCenter at 1080x1440 keeps
     * the aspect ratio: a 3000x4000 photo becomes 1080x1440, a 4000x3000 one becomes 1080x810. On
     * failure the error is logged and photoBitmap keeps its previous value.
     */
    private void loadBitmap() {
        try {
            photoBitmap = Glide.with(this).asBitmap().load(photoUri).fitCenter().submit(1080, 1440).get();
            photoView.post(this::showPhotoBitmap);
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
        }
    }

    private void renderFramedPhoto(FramePage page, FrameRenderResult result, ScreenOrientation orientation) {
        try {
            // The photo is centred on a fixed 1080x1440 canvas. A 1080x810 bitmap gives left
            // padding 0 and top padding (1440 - 810) / 2 = 315, leaving bands above and below.
            Bitmap framedBitmap = Bitmap.createBitmap(1080, 1440, photoBitmap.getConfig());
            Canvas canvas = new Canvas(framedBitmap);
            float leftPadding = (canvas.getWidth() - photoBitmap.getWidth()) / 2f;
            float topPadding = (canvas.getHeight() - photoBitmap.getHeight()) / 2f;
            canvas.drawBitmap(photoBitmap, leftPadding, topPadding, null);
            MediaSaver mediaSaver = new MediaSaver(getContentResolver());
            GeoLocation geoLocation = new GeoLocation();
            ExifMetadata metadata = null;
            ExifInterface exif = ImageAlbumsUtils.getInstance().getExifInterface(galleryPhoto);

            // Location comes from EXIF latitude and longitude first. City, state and country are
            // added only when the user comment also holds ExifMetadata.
            if (exif != null) {
                metadata = ExifMetadata.deserialize(exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
                final double[] latLong = exif.getLatLong();

                if (latLong != null) {
                    geoLocation.setLatitude(latLong[0]);
                    geoLocation.setLongitude(latLong[1]);

                    if (metadata != null)
                    {
                        geoLocation.setCity(metadata.getCity());
                        geoLocation.setState(metadata.getState());
                        geoLocation.setCountry(metadata.getCountry());
                    }
                }
            }

            // Without EXIF coordinates, the coordinates stored on the gallery photo record are
            // used.
            if (!geoLocation.isLocationSet())
            {
                geoLocation.setLatitude(galleryPhoto.getLatitude());
                geoLocation.setLongitude(galleryPhoto.getLongitude());
            }

            // A source without ExifMetadata is marked for frame EXIF to be written after saving;
            // this becomes the bookmark flag in onImageSaved.
            boolean shouldApplyExif = metadata == null;
            // Captured before the save so the EXIF copy reads from this source even after photoUri
            // is replaced.
            Uri finalUri = photoUri;
            // The saved file keeps the source's taken time as its modified time, or the current
            // time if there is none, while its own taken time is now.
            long dateModified = galleryPhoto.getDateTaken() != null ? galleryPhoto.getDateTaken().getTime() : System.currentTimeMillis();
            long dateTaken = System.currentTimeMillis();
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name uses the current moment in yyyyMMdd_HHmmss form after a fixed prefix.
            String imageName = String.format("Camera_%s", timestamp);

            if (page.getFrameType() == FramePage.FrameType.IMAGE) {
                // Image frames always have a full-canvas overlay at the filter path, scaled to the
                // 1080x1440 canvas before merging.
                Bitmap overlay = Glide.with(this).asBitmap().load(result.getFilterPath()).submit(1080, 1440).get();
                Bitmap filteredBitmap = GeoFilterHelper.mergeImageAndTemplate(framedBitmap, overlay);
                boolean finalApplyExif = shouldApplyExif;
                mediaSaver.addImage(BitmapUtils.getByteDataFromBitmap(filteredBitmap), imageName, dateModified, dateTaken, geoLocation.getLocation(), "Created by Camera+", filteredBitmap.getWidth(), filteredBitmap.getHeight(), 0, (uri) -> this.postImageSaved(finalUri, finalApplyExif, page, geoLocation, dateTaken, uri));
            } else if (page.getFrameType() == FramePage.FrameType.STICKER) {
                Bitmap mergedBitmap = framedBitmap;

                // Sticker frames merge a filter overlay only when one was rendered, then place the
                // decoded sticker using the sticker page's settings.
                if (result.getFilterPath() != null) {
                    Bitmap overlay = Glide.with(this).asBitmap().load(result.getFilterPath()).submit(1080, 1440).get();
                    mergedBitmap = GeoFilterHelper.mergeImageAndTemplate(framedBitmap, overlay);
                }

                Bitmap stickerBitmap = BitmapFactory.decodeFile(result.getStickerPath());
                StickerFramePage stickerPage = (StickerFramePage)page;
                Bitmap filteredBitmap = GeoFilterHelper.mergeImageAndSticker(mergedBitmap, stickerBitmap, stickerPage, 0);
                boolean finalApplyExif = shouldApplyExif;
                // The saved size is taken from the merged bitmap, and the callback carries the
                // source URI, EXIF flag and location on to the UI thread.
                mediaSaver.addImage(BitmapUtils.getByteDataFromBitmap(filteredBitmap), imageName, dateModified, dateTaken, geoLocation.getLocation(), "Created by Camera+", filteredBitmap.getWidth(), filteredBitmap.getHeight(), 0, (uri) -> this.postStickerImageSaved(finalUri, finalApplyExif, page, geoLocation, dateTaken, uri));
            }
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
        }
    }

    /**
     * MediaSaver's callback is moved onto the UI thread before views and fields change.
     */
    private void postImageSaved(Uri sourceUri, boolean shouldApplyExif, FramePage page, GeoLocation geoLocation, long dateTaken, Uri uri) {
        runOnUiThread(() -> this.onImageSaved(uri, sourceUri, shouldApplyExif, page, geoLocation, dateTaken));
    }

    private void postStickerImageSaved(Uri sourceUri, boolean shouldApplyExif, FramePage page, GeoLocation geoLocation, long dateTaken, Uri uri) {
        runOnUiThread(() -> this.onStickerImageSaved(uri, sourceUri, shouldApplyExif, page, geoLocation, dateTaken));
    }

    private void showShareDialog() {
        // The check-in menu is closed first, so only the share dialog is open and
        // updateBarsVisibility keeps the blocker for it.
        checkinViewModel.hideMenu(true);
        shareDialogViewModel.show(galleryPhoto, getResources().getString(R.string.app_name));
    }

    private void showSettingsPopup() {
        // Until the app is marked launched, the settings button opens the privacy policy screen
        // with no transition instead of the popup.
        if (GoldCamera.getInstance().getAppState().isLaunched())
        {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_settings, null);
            int deviceId = 0;
            String version = "0";

            // If the version or device id lookup throws, the defaults stay and the label reads "v.
            // 0, 0".
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
                deviceId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
            } catch (Exception e) {
                Timber.e(e);
            }

            TextView versionTextView = contentView.findViewById(R.id.textview_settings_version);
            versionTextView.setText(String.format(Locale.US, "v. %s, %d", version, deviceId));

            contentView.findViewById(R.id.button_settings_privacy).setOnClickListener(this::openPrivacyPolicy);
            contentView.findViewById(R.id.button_settings_terms).setOnClickListener(this::openTermsOfUse);
            contentView.findViewById(R.id.button_settings_permissions).setOnClickListener(this::openAppSettings);
            contentView.findViewById(R.id.button_settings_feedback).setOnClickListener(this::openFeedback);

            // The popup is focusable, so a touch outside it or back closes it.
            PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAsDropDown(settingsButton);
        }
        else
        {
            Intent intent = new Intent(this, ActivityPrivacyPolicy.class);
            this.startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationStatus.onActivityResume();

        // The listener is enabled only when the device can detect orientation; otherwise the
        // portrait setup from onCreate stays.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disabled on each pause, so no sensor updates arrive while the activity is in the
        // background.
        orientationListener.disable();
    }

    private void updateBarsVisibility() {
        // Bars are hidden while the check-in menu, share dialog or frame pager menu is visible.
        // The blocker is shown only for the first two, so a tap outside them reaches
        // onBlockerClicked. When all three are closed, the bars return and the blocker is removed
        // from layout.
        if (checkinViewModel.isMenuVisible().getValue() || shareDialogViewModel.isVisible().getValue() || framePagerViewModel.isMenuVisible().getValue()) {
            hideBars();

            // The frame pager menu handles its own touches, so no blocker is shown for it
            if (framePagerViewModel.isMenuVisible().getValue()) {
                return;
            }

            blockerView.setVisibility(View.VISIBLE);
        } else {
            showBarsIfHidden();
            blockerView.setVisibility(View.GONE);
        }
    }
}
