/*
 * Shows a full-screen, swipeable preview of gallery photos and videos, and connects it to a frame
 * check-in menu, a share dialog and delete and edit actions. It runs in one of two modes. With no
 * "photoUri" extra, the pages come from the shared ImageAlbumsUtils list, which is rebuilt on each
 * resume. With the extra, a single photo is shown. Selecting a check-in cell feeds a switchMap
 * that loads frame pages. When they arrive, ActivityFrames opens with the current page's zoom and
 * landscape state. The ImageAlbumsUtils singleton holds the image list and the current item, which
 * the pager, the buttons and the lifecycle callbacks all read and write; pageChangeCounter
 * debounces the check-in that runs after a swipe.
 */
package com.pelvovel.goldcamera.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Rational;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.cameraplus.ui.gallery.RecyclePagerAdapter;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.cameraplus.ui.gallery.ZoomImageView;
import com.pelvovel.goldcamera.framepager.FramePageLoader;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFragment;
import com.pelvovel.goldcamera.gallery.GalleryViewModel;
import com.pelvovel.goldcamera.gallery.MediaGridActivity;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.ShareDialogFragment;
import com.pelvovel.goldcamera.share.ShareDialogViewModel;
import com.pelvovel.goldcamera.util.DepthPageTransformer;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils.GalleryPhoto;
import com.pelvovel.goldcamera.util.PhotoUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Activity hosting GalleryFragment's pager and buttons. onCreate must run first because it creates
 * the view models, controllers and listeners that onResume and every click handler use; the inner
 * RecyclerGalleryAdapter reads the activity's fields and window directly.
 */
public class ActivityGalleryPreview extends AbstractAppPauseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private GalleryViewModel galleryViewModel;
    private GalleryCheckinViewModel checkinViewModel;
    private GalleryCheckinController checkinController;
    private ShareDialogViewModel shareDialogViewModel;
    private LoadingStatus loadingStatus;
    private LocationStatus locationStatus;
    private AppState appState;
    /**
     * Becomes true the first time the check-in menu is reported visible; on a later hide it lets
     * the time travel dot be cleared only after the menu has really appeared.
     */
    private boolean menuVisible;
    private View blockingView;
    private GalleryFragment galleryFragment;
    private PointOfInterest pointOfInterest;
    /**
     * Read from the "isAppetize" extra; when true the back button is hidden and onBackPressed
     * returns without doing anything.
     */
    private boolean appetizeMode;
    /**
     * Non-null selects single-photo mode in onCreate, onResume and the empty-content checks; it
     * may be replaced from saved state or from the first list item in onResume.
     */
    private String photoUri;
    /**
     * Null while loadImagesAsync is rebuilding the pager, so every reader outside the adapter
     * setup checks or tolerates that.
     */
    private RecyclerGalleryAdapter pagerAdapter;

    /**
     * Generation counter for the delayed check-in after a page swipe; any increment makes an
     * already scheduled check-in skip itself.
     */
    private AtomicInteger pageChangeCounter;

    /**
     * Filled by onRestoreInstanceState and used only by loadImagesAsync when the shared list is
     * empty, to reload the same bucket.
     */
    private String currentBucketName;
    /**
     * Restored selection that loadImagesAsync reapplies after refilling an empty shared list.
     */
    private ImageAlbumsUtils.GalleryPhoto currentImageUri;

    /**
     * Portrait 3:4 reference ratio for the decoded bitmaps; landscape bitmaps are compared against
     * its swapped 4:3 form in applyScaleType.
     */
    private static final Rational targetRatio = new Rational(3, 4);


    //region Navigation handlers

    private void openAlbums(View view) {
        // Bound to the fragment's more button; with no albums, a dialog is shown instead of
        // opening ActivityAlbums.
        if (ImageAlbumsUtils.getInstance().getPhotoAlbumSize() <= 0) {
            showNoContentDialog();
        } else {
            startActivity(new Intent(this, ActivityAlbums.class));
        }
    }

    /**
     * The share, edit and delete handlers all delegate to onOptionPanelMenuClicked, which picks
     * the action by comparing the clicked view with the fragment's buttons.
     */
    private void onShareClicked(View view) {
        onOptionPanelMenuClicked(view);
    }

    private void onEditClicked(View view) {
        onOptionPanelMenuClicked(view);
    }

    private void onDeleteClicked(View view) {
        onOptionPanelMenuClicked(view);
    }

    private void onBlockingViewClicked(View view) {
        // A tap on the blocking layer closes both overlays at once, so whichever one was open goes
        // away.
        checkinViewModel.hideMenu(true);
        shareDialogViewModel.hide();
    }

    private void onBarsVisibleChanged(Boolean aBoolean) {
        // Fed by the share dialog's visibility: an open dialog hides the bars, while false or null
        // shows them. The bars state then drives the blocking view through
        // onBlockingVisibilityChanged.
        galleryViewModel.setBarsVisible(!(aBoolean != null && aBoolean));
    }

    private void onBlockingVisibilityChanged(Boolean aBoolean){
        // Bars shown (true) removes the blocking layer; false or null shows it, so the layer
        // covers the screen whenever the bars are hidden for the menu or the share dialog.
        if(aBoolean != null && aBoolean){
            Timber.d("Blocking gone");
            blockingView.setVisibility(View.GONE);
        }else {
            Timber.d("Blocking visible");
            blockingView.setVisibility(View.VISIBLE);
        }
    }

    private void onBackClicked(View view) {
        // In launched state with a photo as the current item, back opens the check-in menu instead
        // of leaving. Videos, a missing current item or the non-launched state finish the
        // activity.
        if (appState.isLaunched() && ImageAlbumsUtils.getInstance().getCurrentImageUri() != null &&
                ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO)
            checkinViewModel.showMenu(true);
        else
            finish();
    }

    //endregion

    //region Checkin activity handlers

    private void disableTimeTravel() {
        // Passed to AlertTapHandler as its callback, so an alert tap can switch the check-in view
        // model off time travel.
        checkinViewModel.setUseTimeTravel(false);
    }

    private void applyAlert(AlertTapHandler alertTapHandler, AlertBox alert) {

        // A null alert clears the shown alert; the tap listener is attached only to a real alert
        // and routes taps through handleAlertTap.
        if (alert != null){
            alert.setOnTapListener((alertType)-> handleAlertTap(alertTapHandler, alertType));
        }

        checkinViewModel.setAlert(alert);
    }

    private void onCheckinCellSelected(CheckinMenuCell cell) {
        // Only a selection the user made and that has not yet been handled starts the loading
        // timer, labelled with the cell title. onFramePagesLoaded or onPagesProcessed stops it.
        if (cell != null && checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
            pointOfInterest = cell.getFrameGroup().getPointOfInterest();
            loadingStatus.startLoadingTimer(cell.getTitle());
        }
    }

    /**
     * switchMap function for the selected cell. A null cell returns null, which leaves the
     * switched LiveData without a source, so onFramePagesLoaded receives nothing for it.
     */
    private LiveData loadFramesForCell(FramePageLoader framePageLoader, CheckinMenuCell cell) {
        if (cell != null) {
            pointOfInterest = cell.getFrameGroup().getPointOfInterest();

            // The screen orientation is always PORTRAIT here; the image's own orientation travels
            // separately in the landscape flag.
            ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

            boolean landscapeMode = false;
            // The adapter is null while loadImagesAsync rebuilds it, and the holder is null when
            // the current page has not been bound. In both cases landscape stays false.
            if (pagerAdapter != null && galleryFragment != null && galleryFragment.getPhotoViewPager() != null) {
                RecyclerGalleryAdapter.PageViewHolder holder = pagerAdapter.getViewHolder(galleryFragment.getPhotoViewPager().getCurrentItem());
                if (holder != null)
                    landscapeMode = holder.landscape;
            }

            LiveData ld = framePageLoader.loadFramePages(pointOfInterest, orientation, checkinController.getSpaceTimeLocation(), landscapeMode);

            return ld;
        }

        return null;
    }

    /**
     * The list is non-null only for a cell that had frames loaded. A pending user selection is
     * marked handled before ActivityFrames starts, so another emission from the same LiveData
     * cannot open it twice.
     */
    private void onFramePagesLoaded(List list) {
        if (list != null) {
            if (checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
                checkinViewModel.setSelectionHandled(true);

                Intent intent = new Intent(this, ActivityFrames.class);
                // In single-photo mode the passed URI is sent; otherwise the URI of the list item
                // at the pager's current index is sent.
                intent.putExtra("imageURL", photoUri != null ? photoUri : ImageAlbumsUtils.getInstance().getListImages().get(galleryFragment.getPhotoViewPager().getCurrentItem()).getUri());

                // Zoom, scroll centre, POI id, rotation and landscape are added only when the
                // current page's holder exists; without it ActivityFrames gets just the image URL.
                RecyclerGalleryAdapter.PageViewHolder holder = pagerAdapter.getViewHolder(galleryFragment.getPhotoViewPager().getCurrentItem());
                if (holder != null) {
                    ZoomImageView child = holder.pageImage;
                    intent.putExtra("zoom", child.getCurrentZoom());

                    // The centre of the visible zoomed rectangle, together with the zoom factor,
                    // describes the viewport the user was looking at.
                    RectF rectF = child.getZoomedRect();
                    intent.putExtra("scrollX", rectF.centerX());
                    intent.putExtra("scrollY", rectF.centerY());

                    intent.putExtra("poiKey", pointOfInterest.getId());
                    intent.putExtra("useTimeTravel", checkinController.isShowingTimeTravel());

                    // A Surface.ROTATION_* constant of the display at the moment the frames open.
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    intent.putExtra("rotation", rotation);

                    intent.putExtra("landscape", holder.landscape);
                }

                startActivity(intent);

                checkinViewModel.hideMenu(true);
            }

            // Badge count is the number of loaded frame pages; it is shown only while the badge
            // has not been hidden for good and the list is non-empty.
            if (!appState.isFilterBadgeHidden() && list.size() > 0) {
                galleryViewModel.setBadgeCount(list.size());
                galleryViewModel.setBadgeVisible(true);
            }

            // The timer is stopped for every non-null list, whether or not a selection was
            // pending.
            loadingStatus.finishLoadingTimer();
        }
    }

    private void onPagesProcessed(Boolean processed) {
        if (processed != null && processed) {
            loadingStatus.finishLoadingTimer();
        }
    }

    private void onUpdateEvent(Event event) {
        if (event != null) {
            // The update payload is taken through getDataIfNotHandled; when that returns null, no
            // dialog is shown.
            UpdateViewModel updateViewModel = (UpdateViewModel) ((Event) event).getDataIfNotHandled();
            if (updateViewModel != null)
                QuickDialog.show(updateViewModel.getDialogViewModel(this), this);
        }
    }

    private void onAlbumClicked(View view) {
        openMediaGrid();
    }

    private void onLaunchMoreClicked(View view) {
        openMediaGrid();
    }

    private void deleteCurrentImage(DialogInterface dialog, int which) {
        // Index is taken before removal so a neighbour can be chosen afterwards. The row is
        // deleted through the ContentResolver using the current item's URI.
        int currentIndex = ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentImageUri());
        getContentResolver().delete(Uri.parse(ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri()), null, null);

        ImageAlbumsUtils.getInstance().getListImages().remove(ImageAlbumsUtils.getInstance().getCurrentImageUri());
        // The adapter gets a copy, so later edits to the shared list do not change the pager's
        // data behind its back.
        pagerAdapter.updateListImages(new ArrayList<>(ImageAlbumsUtils.getInstance().getListImages()));

        if (ImageAlbumsUtils.getInstance().getListImages().size() > 0) {
            // Moves to the previous item, or stays at 0. Example: deleting B at index 1 from [A,
            // B, C] leaves [A, C] and selects A at 0; deleting A at 0 leaves [B, C] and selects B.
            if (currentIndex > 0) {
                currentIndex--;
            }

            // The filter, edit and audio tag buttons apply only to photos, so a video neighbour
            // hides them.
            if (ImageAlbumsUtils.getInstance().getListImages().get(currentIndex).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);
                galleryFragment.getEditButton().setVisibility(View.VISIBLE);
                galleryFragment.getAudioTagButton().setVisibility(View.VISIBLE);
            } else {
                galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);
                galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
                galleryFragment.getAudioTagButton().setVisibility(View.INVISIBLE);
            }
            ImageAlbumsUtils.getInstance().setCurrentImageUri(ImageAlbumsUtils.getInstance().getListImages().get(currentIndex));

            // With more than one item left, the pager jumps to the next index without animation
            // and then animates back. This makes it scroll to and select the target page even when
            // its index did not change. With one item left, setGalleryPhoto below still publishes
            // it.
            if (ImageAlbumsUtils.getInstance().getListImages().size() > 1) {
                galleryFragment.getPhotoViewPager().setCurrentItem(currentIndex + 1, false);
                galleryFragment.getPhotoViewPager().setCurrentItem(currentIndex, true);
            }

            galleryViewModel.setGalleryPhoto(ImageAlbumsUtils.getInstance().getCurrentImageUri());
        }

        // Runs even when the list is now empty; immersive mode is reapplied and the menu closed,
        // the same as on cancel.
        dialog.dismiss();
        hideSystemUi();
        checkinViewModel.hideMenu(true);
    }

    private void cancelDelete(DialogInterface dialog, int which) {
        dialog.dismiss();
        hideSystemUi();
        checkinViewModel.hideMenu(true);
    }

    private void openMediaGrid() {
        // An empty shared list shows the no-content dialog instead of navigating.
        if (ImageAlbumsUtils.getInstance().getListImages().size() <= 0) {
            showNoContentDialog();
            return;
        }

        // When the app came through the gallery selector, this activity finishes instead of
        // starting MediaGridActivity.
        if (appState.isShowGallerySelector()) {
            finish();
        } else {
            startActivity(new Intent(this, MediaGridActivity.class));
        }
    }

    private void loadImagesAsync() {
        new AsyncTask<Void, Void, Void>() {
            // Captured in onPreExecute on the UI thread so onPostExecute sets the adapter on the
            // same pager.
            private ViewPager viewPager;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                viewPager = galleryFragment.getPhotoViewPager();
                // Detaching the adapter first means stale pages are not shown during loading, and
                // loadFramesForCell skips its landscape lookup while pagerAdapter is null.
                pagerAdapter = null;
                viewPager.setAdapter(null);
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<ImageAlbumsUtils.GalleryPhoto> galleryPhotos = ImageAlbumsUtils.getInstance().getListImages();
                // A non-empty shared list, such as the one kept when the gallery selector was
                // used, is reused as is; only an empty or null list is reloaded.
                if (galleryPhotos == null || galleryPhotos.size() <= 0) {
                    // A restored bucket name reloads that bucket and becomes the current bucket;
                    // otherwise the timeline images are loaded.
                    if (currentBucketName != null) {
                        ImageAlbumsUtils.getInstance().setCurrentBucketName(currentBucketName);
                        galleryPhotos = ImageAlbumsUtils.getInstance().getPhotoImagesForBucket(currentBucketName);
                    } else
                        galleryPhotos = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
                    ImageAlbumsUtils.getInstance().getListImages().clear();
                    ImageAlbumsUtils.getInstance().getListImages().addAll(galleryPhotos);

                    // Reapplies the selection saved before the activity was recreated, so the
                    // pager can return to it.
                    if (currentImageUri != null) {
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(currentImageUri);
                        galleryViewModel.setGalleryPhoto(currentImageUri);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // With nothing loaded, the pager is left without an adapter.
                if (ImageAlbumsUtils.getInstance().getListImages().size() > 0) {
                    // Set up the adapter
                    pagerAdapter = new RecyclerGalleryAdapter(ActivityGalleryPreview.this, new ArrayList<ImageAlbumsUtils.GalleryPhoto>(ImageAlbumsUtils.getInstance().getListImages()));
                    viewPager.setAdapter(pagerAdapter);

                    // Defaults the current item to the first image when nothing was selected.
                    if (ImageAlbumsUtils.getInstance().getCurrentImageUri() == null) {
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(ImageAlbumsUtils.getInstance().getListImages().get(0));
                    }
                    // A positive index scrolls the pager to the item. Index 0, or -1 for an item
                    // not in the list, goes to the else branch.
                    if (ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentImageUri()) > 0) {
                        viewPager.setCurrentItem(ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentImageUri()), true);
                    } else {
                        // Resets the current item to the first image. onPageSelected may not fire
                        // when the pager is already at item 0, so the photo-only buttons are set
                        // here directly.
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(ImageAlbumsUtils.getInstance().getListImages().get(0));
                        viewPager.setCurrentItem(0, true);
                        if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                            galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.VISIBLE);
                            galleryFragment.getAudioTagButton().setVisibility(View.VISIBLE);
                        } else {
                            galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
                            galleryFragment.getAudioTagButton().setVisibility(View.INVISIBLE);
                        }
                    }

                    galleryViewModel.setGalleryPhoto(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Informational only; the Ok handler is empty, so the button just dismisses the dialog.
     */
    private void showNoContentDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Set title
        alertDialogBuilder.setTitle("No Content to display");
        // Set dialog message
        alertDialogBuilder
                .setMessage("Please capture photos to explore more.")
                .setPositiveButton("Ok", (dialog, id) -> {
                });

        // Create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.show();
    }

    //endregion

    private void hideSystemUi() {
        // Sticky immersive mode hides both system bars and lets them reappear only briefly after a
        // swipe. It is reapplied on resume, on focus gain and after the delete dialog closes.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void handleAlertTap(AlertTapHandler alertTapHandler, AlertType alertType){
        // Handle internet connection alert plus any alert
        if (alertType == AlertType.PoorInternetConnection) {
            // For a poor-connection alert, the last known location, or an empty GeoLocation when
            // there is none, is pushed to the check-in controller before the generic handler runs.
            GeoLocation geoLocation = new GeoLocation();
            Location location = GoldCamera.getInstance().getLocation().getValue();
            if (location != null)
                geoLocation.setLocation(location);
            checkinController.updateLocation(geoLocation);
        }

        alertTapHandler.handleAlert((alertType));
    }

    private void onMenuVisibilityChanged(Boolean visible) {
        // A shown menu hides the bars, which makes the blocking layer visible; null counts as
        // hidden.
        if (visible != null && visible) {
            Timber.d("Menu visible");
            menuVisible = true;
            galleryViewModel.setBarsVisible(false);
        } else {
            Timber.d("Menu invisible");
            galleryViewModel.setBarsVisible(true);
            // The time travel dot is cleared in app state and in both view models only when the
            // menu is hidden after having been shown.
            if (menuVisible && appState.isTimeTravelDotVisible()) {
                appState.setTimeTravelDotVisible(false);
                galleryViewModel.setTimeTravelFeatureDotVisible(false);
                checkinViewModel.setTimeTravelFeatureDotVisible(false);
            }
        }
    }

    private void onLocationChanged(Location location) {
        // Every non-null location fix is forwarded to the check-in controller.
        if (location != null) {
            GeoLocation geoLocation = new GeoLocation();
            geoLocation.setLocation(location);
            checkinController.updateLocation(geoLocation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are also handed to the share dialog fragment so the share flow receives them.
        super.onActivityResult(requestCode, resultCode, data);

        ((ShareDialogFragment) getSupportFragmentManager()
                .findFragmentById(R.id.shareDialogFragment))
                .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: ignored in isAppetize mode, then an open share dialog is closed,
        // then the menu state decides.
        if (appetizeMode) {
            return;
        }

        Boolean bool = shareDialogViewModel.isVisible().getValue();
        if (bool != null && (boolean) bool) {
            shareDialogViewModel.hide();
            return;
        }

        // With the menu visible, the non-launched state closes it, while the launched state falls
        // through to finish. With the menu hidden, the launched state with a current photo opens
        // it instead.
        bool = checkinViewModel.isMenuVisible().getValue();
        if (bool != null && (boolean) bool) {
            if (!appState.isLaunched()) {
                checkinViewModel.hideMenu(true);
                return;
            }
        } else if (appState.isLaunched() && ImageAlbumsUtils.getInstance().getCurrentImageUri() != null && ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
            checkinViewModel.showMenu(true);
            return;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery_preview);
        getSupportActionBar().hide();

        // Created before the page listener and the filter button use it.
        pageChangeCounter = new AtomicInteger();

        // Remove menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets the framework's private permanent-menu-key flag to false by reflection; any
            // failure, such as the field being absent, is only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        // Both extras are read before mode-dependent setup below.
        appetizeMode = getIntent().getBooleanExtra("isAppetize", false);
        photoUri = getIntent().getStringExtra("photoUri");

        galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.galleryFragment);
        blockingView = findViewById(R.id.blockingView);

        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        appState = GoldCamera.getInstance().getAppState();

        // Outside the gallery-selector flow the shared album state is released, so loadImagesAsync
        // rebuilds the list in onResume; with the selector, the list chosen earlier is kept.
        if (!appState.isShowGallerySelector())
            ImageAlbumsUtils.release();

        loadingStatus = new LoadingStatus();

        // Observer dependencies
        galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel.class);
        checkinViewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);
        checkinViewModel.hideMenu(false);
        checkinViewModel.isMenuVisible().observe(this, visible -> onMenuVisibilityChanged(visible));
        GoldCamera.getInstance().getLocation().observe(this, location -> onLocationChanged(location));
        shareDialogViewModel = ViewModelProviders.of(this).get(ShareDialogViewModel.class);

        if (appetizeMode) {
            galleryFragment.getBackButton().setVisibility(View.INVISIBLE);
        } else {
            galleryViewModel.setTimeTravelFeatureDotVisible(appState.isTimeTravelDotVisible());
            checkinViewModel.setTimeTravelFeatureDotVisible(appState.isTimeTravelDotVisible());
            galleryFragment.getBackButton().setOnClickListener(view -> onBackClicked(view));
        }

        checkinViewModel.getSelectedCell().observe(this, cell -> onCheckinCellSelected(cell));

        AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);

        // The alert monitor combines location status, network status and the loading state. The
        // controller shares loadingStatus so its work shows up in alerts.
        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        AlertMonitor alertMonitor = new AlertMonitor(locationStatus, platform.getNetworkStatus(), loadingStatus.getLoadingState());
        checkinController = new GalleryCheckinController(platform, checkinViewModel, loadingStatus, alertMonitor);

        FrameLoader frameLoader = platform.getFrameLoader();
        FramePageLoader framePageLoader = new FramePageLoader(frameLoader,
                platform.getFrameCacheRepository(),
                platform.getStickerCacheRepository(),
                platform.getFrameRenderer());

        // Each new selected cell replaces the previous frame load. The same selected-cell LiveData
        // is also observed by onCheckinCellSelected, which starts the loading timer.
        LiveData ld = Transformations.switchMap(checkinViewModel.getSelectedCell(), cell -> loadFramesForCell(framePageLoader, cell));
        ld.observe(this, list -> onFramePagesLoaded((List) list));
        framePageLoader.areAllPagesProcessed().observe(this, processed -> onPagesProcessed(processed));

        // Update prompts are observed only in the non-launched state.
        if (!appState.isLaunched()) {
            platform.getUpdateViewModel().observe(this, event -> onUpdateEvent(event));
        }

        if (appState.isLaunched()) {
            galleryFragment.getLaunchMoreButton().setVisibility(View.VISIBLE);
        }

        ViewPager photoViewPager = galleryFragment.getPhotoViewPager();
        // When photo uri is null get and display images in view pager
        if (photoUri == null) {
            // Only the neighbouring pages stay bound, so getViewHolder is relied on just for the
            // current item.
            photoViewPager.setOffscreenPageLimit(1);
            photoViewPager.setPageTransformer(true, new DepthPageTransformer());

            photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The position is guarded against a list shortened by a deletion. Leaving the
                    // first page hides the filter badge permanently.
                    if (ImageAlbumsUtils.getInstance().getListImages().size() > position) {
                        if (position != 0) {
                            galleryViewModel.setBadgeVisible(false);
                            appState.setFilterBadgeHidden(true);
                        }
                        // The selected page becomes the shared current item that every button
                        // handler acts on.
                        GalleryPhoto photo = ImageAlbumsUtils.getInstance().getListImages().get(position);
                        ImageAlbumsUtils.getInstance().setCurrentImageUri(photo);


                        if (ImageAlbumsUtils.getInstance().getListImages().get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                            galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.VISIBLE);
                            galleryFragment.getAudioTagButton().setVisibility(View.VISIBLE);

                            // Run the checkin only if no other page was selected in the meantime
                            int actualCounter = pageChangeCounter.incrementAndGet();
                            // Delays the check-in by 1000 ms. Example: swiping to a page sets the
                            // counter to 5, and a second swipe within a second sets it to 6. The
                            // first callback then sees 6, not 5, and skips, so only the last
                            // page's check-in runs.
                            blockingView.postDelayed(() -> {
                                if (pageChangeCounter.get() == actualCounter) {
                                    checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                                }
                            }, 1000);

                        } else {
                            galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
                            galleryFragment.getAudioTagButton().setVisibility(View.INVISIBLE);
                        }
                    }
                    // Runs for every selection, republishing the current item even when the
                    // position was out of range.
                    galleryViewModel.setGalleryPhoto(ImageAlbumsUtils.getInstance().getCurrentImageUri());
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        // When uri is provided trying to get bitmap for URI and display it in view pager
        else {
            // Single-photo mode hides launch-more, edit and delete, and shows the check-in menu
            // straight away.
            galleryFragment.getLaunchMoreButton().setVisibility(View.GONE);
            galleryFragment.getEditButton().setVisibility(View.GONE);
            galleryFragment.getDeleteButton().setVisibility(View.GONE);
            checkinViewModel.showMenu(false);

            // A URI saved before recreation overrides the one from the intent extra.
            if (savedInstanceState != null) {
                String bundleUri = savedInstanceState.getString("photoUri");
                if (bundleUri != null)
                    photoUri = bundleUri;
            }
            // The photo is checked in immediately, without the swipe debounce.
            GalleryPhoto photo = PhotoUtils.loadPhoto(this, Uri.parse(photoUri));

            checkinController.runTimeTravelCheckin(photo);

            // The photo is appended to the shared list so the button handlers can find it as the
            // current item. onResume cuts the pager back to one item if the list holds more.
            ImageAlbumsUtils.getInstance().getListImages().add(photo);
            ImageAlbumsUtils.getInstance().setCurrentImageUri(photo);
            pagerAdapter = new RecyclerGalleryAdapter(this, Collections.singletonList(photo));
            photoViewPager.setAdapter(pagerAdapter);
        }

        galleryFragment.getAlbumButton().setOnClickListener(view -> onAlbumClicked(view));
        galleryFragment.getLaunchMoreButton().setOnClickListener(view -> onLaunchMoreClicked(view));
        galleryFragment.getMoreButton().setOnClickListener(view -> openAlbums(view));
        galleryFragment.getFilterButton().setOnClickListener(view -> onOptionPanelMenuClicked(view));
        galleryFragment.getShareButton().setOnClickListener(view -> onShareClicked(view));
        galleryFragment.getEditButton().setOnClickListener(view -> onEditClicked(view));
        galleryFragment.getDeleteButton().setOnClickListener(view -> onDeleteClicked(view));
        blockingView.setOnClickListener(view -> onBlockingViewClicked(view));
        // Chains share visibility to bars visibility, and bars visibility to the blocking layer.
        shareDialogViewModel.isVisible().observe(this, visible -> onBarsVisibleChanged(visible));
        galleryViewModel.areBarsVisible().observe(this, v -> onBlockingVisibilityChanged(v));

        // The alert box controller watches the same monitor the check-in controller uses; each
        // emitted alert goes through applyAlert.
        AlertTapHandler alertTapHandler = new AlertTapHandler(this, permissionRequester, permissionChecker, GoldCamera.getInstance().getLocation(), ()-> disableTimeTravel());
        AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        alertBoxController.getAlertBox().observe(this, alert -> applyAlert(alertTapHandler, alert));
    }

    public void onOptionPanelMenuClicked(View view) {

        // An empty shared list outside single-photo mode shows the no-content dialog; a null list
        // skips this check.
        if (ImageAlbumsUtils.getInstance().getListImages() != null && ImageAlbumsUtils.getInstance().getListImages().size() <= 0 && photoUri == null) {
            showNoContentDialog();
            return;
        }

        // The filter button increments the counter so a pending delayed check-in skips itself,
        // then runs the check-in at once and opens the menu. A non-zero badge count is then hidden
        // for good.
        if (view == galleryFragment.getFilterButton()) {
            pageChangeCounter.incrementAndGet();
            checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentImageUri());
            checkinViewModel.showMenu(true);
            if (!appState.isFilterBadgeHidden() && galleryViewModel.getBadgeCount().getValue() != null && galleryViewModel.getBadgeCount().getValue() != 0) {
                galleryViewModel.setBadgeVisible(false);
                appState.setFilterBadgeHidden(true);
            }
        } else if (view == galleryFragment.getShareButton()) {
            checkinViewModel.hideMenu(true);
            // The share dialog receives the current item and the app name.
            shareDialogViewModel.show(ImageAlbumsUtils.getInstance().getCurrentImageUri(), getResources().getString(R.string.app_name));
        } else if (view == galleryFragment.getEditButton()) {
            checkinViewModel.hideMenu(true);

            // The editor is granted read access to the current item's URI with an image MIME type.
            // resolveActivity checks that some app can handle it; otherwise a toast is shown.
            Intent editIntent = new Intent(Intent.ACTION_EDIT);

            editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            editIntent.setDataAndType(Uri.parse(ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri()), "image/*");

            if (editIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(editIntent, "Select Application to Edit"));
            } else {
                Toast.makeText(getApplicationContext(), "Your device does not have any application which can perform edit", Toast.LENGTH_SHORT).show();
            }

        } else if (view == galleryFragment.getDeleteButton()) {
            checkinViewModel.hideMenu(true);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // The message depends on the media type; for any other type the dialog has no message.
            if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                alertDialogBuilder.setTitle("");

                alertDialogBuilder.setMessage("Image will be deleted.");
            } else if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getMediaType() == ImageAlbumsUtils.MediaType.VIDEO) {
                alertDialogBuilder.setTitle("");

                alertDialogBuilder.setMessage("Video will be deleted.");
            }

            // Confirming runs deleteCurrentImage and cancelling runs cancelDelete; both dismiss
            // the dialog and restore immersive mode.
            alertDialogBuilder.setPositiveButton("Delete", (dialog, id) -> deleteCurrentImage(dialog, id));

            alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> cancelDelete(dialog, which));

            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only passes the result to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Called after onCreate and before onResume, so the restored bucket and selection are in
        // place when loadImagesAsync runs.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentBucketName")) {
                currentBucketName = savedInstanceState.getString("currentBucketName");
            }

            if (savedInstanceState.containsKey("currentImageUri")) {
                currentImageUri = (ImageAlbumsUtils.GalleryPhoto) savedInstanceState.getSerializable("currentImageUri");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Point size = new Point();
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        d.getSize(size);

        // In landscape the check-in view gets 60% of the display width with the orientation still
        // PORTRAIT. Example: 2400x1080 gives 1440x1080.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            checkinViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, (int) ((double) size.x * .6), size.y);
        } else {
            checkinViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, size.x, size.y);
        }

        // Gallery mode reloads the pager on every resume.
        if (photoUri == null) {
            loadImagesAsync();
        } else if (ImageAlbumsUtils.getInstance().getListImages().size() > 1) {
            // In single-photo mode with more than one shared item, the first one becomes the shown
            // photo and the adapter is cut back to it.
            GalleryPhoto firstImage = ImageAlbumsUtils.getInstance().getListImages().get(0);

            ImageAlbumsUtils.getInstance().setCurrentImageUri(firstImage);

            photoUri = firstImage.getUri();

            pagerAdapter.updateListImages(Collections.singletonList(firstImage));
        }

        locationStatus.onActivityResume();
        hideSystemUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onRestoreInstanceState and in onCreate's single-photo branch.
        if (ImageAlbumsUtils.getInstance().getCurrentBucketName() != null)
            outState.putString("currentBucketName", ImageAlbumsUtils.getInstance().getCurrentBucketName());

        if (ImageAlbumsUtils.getInstance().getCurrentImageUri() != null)
            outState.putSerializable("currentImageUri", ImageAlbumsUtils.getInstance().getCurrentImageUri());

        if (photoUri != null) {
            outState.putString("photoUri", photoUri);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive mode when focus returns, for example after a dialog or another
        // activity.
        if (hasFocus)
            hideSystemUi();
    }

    /**
     * Page adapter for the pager. It holds the list it is given without copying it, and its
     * holders reach the activity's view models, window and fields.
     */
    public class RecyclerGalleryAdapter extends RecyclePagerAdapter<RecyclerGalleryAdapter.PageViewHolder> {

        public static final String TAG = "RecyclerGalleryAdapter";

        private Context context;
        List<GalleryPhoto> photos;

        public RecyclerGalleryAdapter(Context context, List<GalleryPhoto> photos) {
            this.context = context;
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent) {
            // The stored context is replaced with the parent's context on each holder creation.
            context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.fragment_gallery_view_page, parent, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            holder.bindPage(position);
        }

        @Override
        public void onRecycleViewHolder(@NonNull PageViewHolder holder) {
            // A recycled holder has its Glide request cleared and its pending bitmap future
            // cancelled, so a late bitmap does not land on a reused page.
            Glide.with(ActivityGalleryPreview.this).clear(holder.pageImage);
            if (holder.loadTarget != null)
                holder.loadTarget.cancel(true);
        }

        public void updateListImages(List<GalleryPhoto> results) {
            // Replaces the list reference itself; callers pass copies or singleton lists.
            this.photos = results;
            notifyDataSetChanged();
        }

        class PageViewHolder extends RecyclePagerAdapter.ViewHolder {

            ImageButton videoPlayButton;
            ZoomImageView pageImage;
            /**
             * Written only after a bitmap is displayed; until then it keeps false or the value
             * from the holder's previous binding.
             */
            private boolean landscape;
            private FutureTarget<Bitmap> loadTarget;
            /**
             * Generation number of the holder's latest load, compared when a bitmap arrives.
             */
            private int loadCount;

            PageViewHolder(View view) {
                super(view);

                videoPlayButton = (ImageButton) view.findViewById(R.id.imageButtonVideoPlay);

                pageImage = (ZoomImageView) view.findViewById(R.id.imageView);
            }

            private void onPageTapped(View view) {
                Boolean barsVisible = galleryViewModel.areBarsVisible().getValue();
                // Toggles the bars; a null value counts as hidden, so the first tap shows them.
                galleryViewModel.setBarsVisible(!(barsVisible != null && barsVisible));
            }

            private void onVideoPlayClicked(int position, View view) {
                Intent intent = new Intent(context, ActivityVideoPlayer.class);
                // Plays the item at the bound position from the adapter's current list.
                intent.putExtra("videoUri", photos.get(position).getUri());
                startActivity(intent);
            }

            public void bindPage(int position) {
                // Holders are reused, so the old image and zoom are cleared before the new load.
                pageImage.setImageBitmap(null);
                pageImage.setZoom(1);

                // Falls back to the real path when the item has no URI.
                String uriStr = photos.get(position).getUri();
                if (uriStr == null)
                    uriStr = photos.get(position).getRealPath();

                if (loadTarget != null)
                    loadTarget.cancel(true);
                // The previous load is cancelled and the generation is bumped. A bitmap whose
                // captured number no longer matches loadCount belongs to an older binding and is
                // dropped.
                final int load = ++loadCount;

                // Bind bitmap to Imageview
                loadTarget = Glide.with(context)
                        .asBitmap()
                        .load(uriStr)
                        .listener(new RequestListener<Bitmap>() {

                            private void applyScaleType(Bitmap bitmap, int rotation){
                                // Decides orientation from the bitmap's reduced ratio. For
                                // landscape bitmaps, device rotation 90 or 270 crops to fill and
                                // other rotations fit; portrait bitmaps do the reverse. Min zoom
                                // is 0.75 unless the ratio is exactly 4:3 (landscape) or 3:4
                                // (portrait).
                                Rational ratio = new Rational(bitmap.getWidth(), bitmap.getHeight());
                                if (ratio.floatValue() > 1.0f) {
                                    landscape = true;

                                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                                        pageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    else
                                        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                    // Example: 4000x3000 reduces to 4/3, which matches the swapped
                                    // target and gives min zoom 1, while 1920x1080 reduces to 16/9
                                    // and gives 0.75.
                                    if (ratio.getNumerator() != targetRatio.getDenominator() || ratio.getDenominator() != targetRatio.getNumerator()) {
                                        pageImage.setMinZoom(0.75f);
                                    } else {
                                        pageImage.setMinZoom(1);
                                    }
                                } else {
                                    landscape = false;

                                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                                        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    else
                                        pageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                    if (!ratio.equals(targetRatio)) {
                                        pageImage.setMinZoom(0.75f);
                                    } else {
                                        pageImage.setMinZoom(1);
                                    }
                                }
                            }

                            private void displayBitmap(Bitmap bitmap){
                                // Rotation is read when the bitmap is shown, so it reflects the
                                // display at that moment.
                                Display d = getWindowManager().getDefaultDisplay();
                                int rotation = d.getRotation();
                                pageImage.setImageBitmap(bitmap);

                                // Posted so the scale type and min zoom are applied after the new
                                // bitmap has been set on the view.
                                pageImage.post(() -> {
                                    applyScaleType(bitmap, rotation);
                                });
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false leaves Glide's normal failure handling in place;
                                // the page stays blank.
                                Timber.d("Load failed %d", position);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // The generation check and view updates run on the UI thread,
                                // where bindPage also changes loadCount. Returning false lets
                                // Glide complete the future as usual.
                                runOnUiThread(() -> {
                                    if (load == loadCount)
                                        displayBitmap(resource);
                                });
                                return false;
                            }
                        })
                        .submit(1080, 1440);

                // Photos zoom up to 3x and toggle the bars on tap. Videos are fixed at zoom 1 and
                // show the play button; the bitmap requested above is 1080x1440, a 3:4 box.
                if (photos.get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                    videoPlayButton.setVisibility(View.GONE);
                    pageImage.setMaxZoom(3);
                    pageImage.setOnClickListener(view -> onPageTapped(view));
                } else {
                    videoPlayButton.setVisibility(View.VISIBLE);
                    videoPlayButton.setOnClickListener(view -> onVideoPlayClicked(position, view));
                    pageImage.setMinZoom(1);
                    pageImage.setMaxZoom(1);
                }
            }
        }
    }
}
