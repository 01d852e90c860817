/*
 * Runs the main camera screen. It starts and reconfigures the preview, and turns shutter,
 * volume-key and camera-button presses into timed photos or Video, GIF and Boomerang recordings.
 * It saves each result with the selected filter overlay, sticker, free-form text and watermark
 * merged in. Checkins for the current location feed the filter menus, and a menu or ribbon
 * selection flows through the ribbon and overlay view models into selectedOverlay, the AR flag and
 * the preview mode. Saving runs on a single-thread executor or in frame-renderer callbacks, and UI
 * updates are posted back with runOnUiThread. Record state moves from IDLE to STARTING, RECORDING
 * and STOPPING and back to IDLE, and setRecordState copies every change into both bar view models.
 */
package com.pelvovel.goldcamera.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.google.mlkit.vision.label.ImageLabel;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.sdk.media.MediaData;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.common.FrameCheckin;
import com.pelvovel.cameraplus.ui.common.FrameItem;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.cameraplus.ui.event.CategoryType;
import com.pelvovel.cameraplus.ui.event.MediaType;
import com.pelvovel.cameraplus.ui.event.filter.FilterCategorySeenEvent;
import com.pelvovel.cameraplus.ui.event.filter.FilterUsedEvent;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextFrameItem;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextUIMode;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuHorizontalFragment;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuHorizontalViewModel;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuSheetViewModel;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuItem;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuViewModel;
import com.pelvovel.cameraplus.ui.overlay.Overlay;
import com.pelvovel.cameraplus.ui.overlay.OverlayFragment;
import com.pelvovel.cameraplus.ui.overlay.OverlayViewModel;
import com.pelvovel.cameraplus.ui.ribbon.ThumbnailRibbonFragment;
import com.pelvovel.cameraplus.ui.ribbon.ThumbnailRibbonItem;
import com.pelvovel.cameraplus.ui.ribbon.ThumbnailRibbonViewModel;
import com.pelvovel.cameraplus.ui.search.SearchCheckinMenu;
import com.pelvovel.cameraplus.ui.search.SearchMode;
import com.pelvovel.cameraplus.ui.search.SearchViewModel;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.ar.ARController;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.CaptureRequest;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.camera.preview.CaptureMode;
import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.camera.preview.PreviewMode;
import com.pelvovel.goldcamera.camera2.cameraview.FocusController;
import com.pelvovel.goldcamera.camera2.cameraview.ZoomController;
import com.pelvovel.goldcamera.camerabottombar.BottomBarFragment;
import com.pelvovel.goldcamera.camerabottombar.BottomBarViewModel;
import com.pelvovel.goldcamera.cameratopbar.FlashController;
import com.pelvovel.goldcamera.cameratopbar.HdrController;
import com.pelvovel.goldcamera.cameratopbar.TimerController;
import com.pelvovel.goldcamera.cameratopbar.TopBarFragment;
import com.pelvovel.goldcamera.cameratopbar.TopBarViewModel;
import com.pelvovel.goldcamera.checkinmenu.ARCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.AroundMeCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.BottomCheckinMenuViewModel;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.checkinmenu.GlobalCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.ThumbnailGalleryViewModel;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.common.OrientationListener;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.components.DrawingView;
import com.pelvovel.goldcamera.fft.FreeFormTextMenu;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.onboarding.OnboardingFragment;
import com.pelvovel.goldcamera.onboarding.OnboardingViewModel;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ContentUtil;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.PermissionHelper;
import com.pelvovel.goldcamera.vision.MLVisionController;
import com.pelvovel.goldcamera.watermark.WatermarkMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Owns the camera preview and capture flow for as long as it is alive. It receives camera-button
 * clicks through onClick and audio-permission results through onRequestPermissionsResult.
 */
public class ActivityCamera extends AbstractAppPauseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, OnCameraButtonListener {

    /**
     * Request code that onRequestPermissionsResult checks; results that arrive under any other
     * code are ignored there.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 6;

    private AutoFitSurfaceView previewSurface;
    private FrameLayout previewContainer;
    private View checkinMenuContainer;
    private View thumbnailRibbonContainer;
    private View recordingBlockingView;
    private AppState appState;

    private ImageButton ribbonToggleButton;
    private TextView videoTimerView;
    private BottomBarFragment bottomBarFragment;
    private TopBarFragment topBarFragment;
    private DrawingView drawingView;

    private Handler handler;

    /**
     * Rewrites the elapsed-time label while recording; startTimerDisplay resets recordStartTime
     * and posts this runnable.
     */
    private Runnable timerRunnable;
    /**
     * SystemClock.uptimeMillis() taken when the recording was reported as started; timerRunnable
     * subtracts it to get the elapsed time.
     */
    private long recordStartTime;
    private PreviewController previewController;
    private ZoomController zoomController;
    private FocusController focusController;
    /**
     * Output file of the recording in progress. finishRecording reads it and sets it to null after
     * it saves or deletes the file.
     */
    private File recordingFile;
    /**
     * Latest checkin request. applyCheckinResult compares incoming results against it to drop
     * results of superseded requests once this one is complete.
     */
    private CheckinRequest checkinRequest;
    private UserRepository userRepository;
    private CameraPlusPlatform platform;
    private EventReporter eventReporter;
    /**
     * Menus in display order with free-form text first; applyCheckinResult pushes this whole list
     * to both menu view models.
     */
    private List<CheckinMenu> checkinMenus;
    private CheckinMenuHorizontalViewModel checkinMenuHorizontalViewModel;
    private BottomCheckinMenuViewModel bottomCheckinMenuViewModel;
    private ThumbnailGalleryViewModel trendingGalleryViewModel;
    private ThumbnailMenuViewModel trendingMenuViewModel;
    private LocationStatus locationStatus;
    private CheckinMenuSheetViewModel checkinMenuSheetViewModel;
    private ThumbnailGalleryViewModel arGalleryViewModel;
    private BottomBarViewModel bottomBarViewModel;
    /**
     * Single-thread executor, so photo saves and recording finalization run one at a time and off
     * the UI thread.
     */
    private Executor executor;
    private CaptureMode captureMode;
    private OrientationListener orientationListener;
    private ScreenOrientation orientation;
    /**
     * Starts false. switchCamera, the fromFrontCamera extra and entering AR mode change it, and
     * every CaptureRequest stores its value.
     */
    private boolean frontFacing;
    private ThumbnailMenuViewModel searchMenuViewModel;
    private SearchViewModel searchViewModel;
    private OverlayViewModel overlayViewModel;
    private OnboardingViewModel onboardingViewModel;
    /**
     * Mirrors the overlay from OverlayViewModel; it is read when a photo or a recording starts.
     */
    private Overlay selectedOverlay;
    private RecordState recordState;
    private View switchBlockingView;
    private ARController arController;
    /**
     * True while a DEEP_AR item drives the preview. startPreview then picks the AR mode, and the
     * free-form text merge is skipped for photos and recordings.
     */
    private boolean arModeEnabled;
    private Point screenSize;
    private boolean checkinLoaded;
    private LoadingStatus loadingStatus;
    private TextSwitcher timerSwitcher;
    /**
     * Flash choice kept separately per lens in Photo mode, so switching lens or returning from
     * video restores it. The back lens defaults to AUTO and the front lens to OFF.
     */
    private FlashController.State frontFlashState;
    private FlashController.State backFlashState;
    private TopBarViewModel topBarViewModel;
    /**
     * Current free-form text layer from OverlayViewModel, or null when there is no text. It is
     * merged into saved photos and recording overlays.
     */
    private TextLayer freeFormTextLayer;
    private ThumbnailMenuViewModel arMenuViewModel;
    /**
     * Copy of selectedOverlay taken when recording starts. The render callback and finishRecording
     * use this overlay even if the selection changes during recording.
     */
    private Overlay recordingOverlay;
    /**
     * Set when the audio permission is granted while the activity is not resumed; onResume clears
     * it and starts the recording.
     */
    private boolean pendingRecordingStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without credentials the activity finishes and none of the setup below runs, so the
        // fields stay null; calling finish() inside onCreate sends the activity to onDestroy.
        if (!GoldCamera.getInstance().isCredentialsSet()) finish();
        else {
            setContentView(R.layout.activity_camera);

            // Keeps the display awake for as long as this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Full display size in pixels; updateTimerPosition uses it to place the recording
            // timer for each orientation.
            screenSize = new Point();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
            getSupportActionBar().hide();
            // Make the status bar transparent
            setTransparentStatusBar();
            bindViews();

            // Per-lens flash defaults; applyFlashState and updateCameraAvailability push the one
            // for the current lens into the top bar.
            backFlashState = FlashController.State.AUTO;
            frontFlashState = FlashController.State.OFF;

            recordState = RecordState.IDLE;

            arController = new ARController(this);
            timerRunnable = new Runnable() {
                long baseElapsed = 0;
                long elapsed = 0;

                @Override
                public void run() {
                    // Update the timer view
                    long diff = SystemClock.uptimeMillis() - recordStartTime;
                    // baseElapsed is never changed in this runnable, so elapsed is just the time
                    // since recordStartTime.
                    elapsed = baseElapsed + diff;
                    // Example: 75300 ms elapsed gives 75 seconds, which becomes 1 minute and 15
                    // seconds and shows as 01:15.
                    int seconds = (int) (elapsed / 1000);
                    int minutes = seconds / 60;
                    seconds = seconds % 60;

                    videoTimerView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
                    // The auto-stop check uses seconds after the modulo: GIF stops when the value
                    // reads 15 and Boomerang when it reads 2. Otherwise the runnable reposts
                    // itself with no delay and runs again on the next pass of the handler.
                    if (recordState == RecordState.RECORDING) // If still recording, re-loop
                        if (captureMode == CaptureMode.GIF && seconds == 15 ||
                                captureMode == CaptureMode.Boomerang && seconds == 2)
                            stopVideoRecording();
                        else handler.postDelayed(this, 0L);
                }
            };
            // Created on the thread running onCreate, so timerRunnable and the updates it makes to
            // the views run on the UI thread.
            handler = new Handler();

            executor = Executors.newSingleThreadExecutor();
            // The TextSwitcher builds both of its child text views from createTimerTextView.
            timerSwitcher.setFactory(ActivityCamera.this::createTimerTextView);

            orientation = ScreenOrientation.PORTRAIT;
            captureMode = CaptureMode.Photo;

            appState = GoldCamera.getInstance().getAppState();
            platform = GoldCamera.getInstance().getPlatform();

            // The photo size is fixed at 1080x1440, which is 3:4 and matches adjustPreviewHeight.
            // Video size, fps and bitrate come from the platform app config, and frontFacing still
            // holds its default of false at this point.
            PreviewConfig previewConfig = new PreviewConfig.Builder(frontFacing,
                    new Size(1080, 1440),
                    new Size(platform.getAppConfig().getVideoConfig().getWidth(),
                            platform.getAppConfig().getVideoConfig().getHeight()),
                    getWindowManager().getDefaultDisplay().getRotation(),
                    platform.getAppConfig().getVideoConfig().getFps(),
                    FlashState.AUTO,
                    platform.getAppConfig().getVideoConfig().getBitrate()
            ).build();
            // The preview draws into previewSurface and shares the DeepAR instance held by
            // arController.
            previewController = new PreviewController(this, previewConfig,
                    previewSurface, arController.getDeepAR(), arController);

            userRepository = GoldCamera.getInstance().getUserRepository();

            eventReporter = platform.getEventReporter();
            checkinMenus = new ArrayList<>();
            GlobalCheckinMenu trendingMenu = new GlobalCheckinMenu(this, "Trending");
            AroundMeCheckinMenu aroundMeMenu = new AroundMeCheckinMenu(this);
            ARCheckinMenu arMenu = new ARCheckinMenu(this, "AR");
            SearchCheckinMenu searchMenu = new SearchCheckinMenu(this, "Search", true);
            FreeFormTextMenu freeFormTextMenu =  new FreeFormTextMenu(this);
            checkinMenus.add(freeFormTextMenu);
            checkinMenus.add(trendingMenu);
            checkinMenus.add(aroundMeMenu);
            checkinMenus.add(arMenu);
            checkinMenus.add(searchMenu);

            // Thumbnail, gallery and search view models are fetched with keys built from the menu
            // names, so Trending, AR and Search each keep separate state.
            ViewModelProvider viewModelProvider = new ViewModelProvider(this);
            bottomCheckinMenuViewModel = viewModelProvider.get(BottomCheckinMenuViewModel.class);
            bottomBarViewModel = viewModelProvider.get(BottomBarViewModel.class);
            checkinMenuSheetViewModel = viewModelProvider.get(CheckinMenuSheetViewModel.class);
            topBarViewModel = viewModelProvider.get(TopBarViewModel.class);
            onboardingViewModel =  viewModelProvider.get(OnboardingViewModel.class);
            onboardingViewModel.getFinished().observe(this, this::onOnboardingFinished);
            onboardingViewModel.getStep().observe(this, this::onOnboardingStep);
            overlayViewModel = viewModelProvider.get(OverlayViewModel.class);
            ThumbnailRibbonViewModel thumbnailRibbonViewModel = viewModelProvider.get(ThumbnailRibbonViewModel.class);
            // Selecting a thumbnail in any keyed menu opens its frame group in the ribbon with
            // that item preselected.
            trendingMenuViewModel = viewModelProvider.get(ThumbnailMenuViewModel.generateKey("Trending"),
                    ThumbnailMenuViewModel.class);
            trendingMenuViewModel.getSelectedThumbnail().observe(this, menuItem ->
                    onTrendingThumbnailSelected(thumbnailRibbonViewModel, menuItem));
            arMenuViewModel = viewModelProvider.get(ThumbnailMenuViewModel.generateKey("AR"),
                    ThumbnailMenuViewModel.class);
            arMenuViewModel.getSelectedThumbnail().observe(this, menuItem ->
                    onArMenuThumbnailSelected(thumbnailRibbonViewModel, menuItem));
            searchMenuViewModel = viewModelProvider.get(ThumbnailMenuViewModel.generateKey("Search"),
                    ThumbnailMenuViewModel.class);
            searchMenuViewModel.getSelectedThumbnail().observe(this, menuItem ->
                    onSearchMenuThumbnailSelected(thumbnailRibbonViewModel, menuItem));
            // These callbacks report a category-seen event only while their menu is the selected
            // one in a visible sheet.
            trendingMenuViewModel.setHeaderVisibleListener(menuItem ->
                    onTrendingHeaderVisible(trendingMenu, menuItem));
            arMenuViewModel.setHeaderVisibleListener(menuItem -> onArHeaderVisible(arMenu, menuItem));
            searchMenuViewModel.setHeaderVisibleListener(menuItem -> onSearchHeaderVisible(searchMenu, menuItem));
            // A ribbon selection sets the overlay frame and switches AR mode on or off; see
            // onRibbonItemSelected.
            thumbnailRibbonViewModel.getSelectedItem().observe(this, item -> onRibbonItemSelected(freeFormTextMenu, item));
            overlayViewModel.getOverlay().observe(this, this::onOverlaySelected);
            overlayViewModel.getFreeFormTextLayerLiveData().observe(this, this::onFreeFormTextLayerChanged);
            overlayViewModel.getShowFreeFormTextUI().observe(this, this::onFreeFormTextModeChanged);
            thumbnailRibbonViewModel.setBackClickListener(v -> onRibbonBack());
            ribbonToggleButton.setOnClickListener(this::onRibbonToggleClick);

            trendingGalleryViewModel = viewModelProvider.get(
                    ThumbnailGalleryViewModel.generateKey("Trending"),
                    ThumbnailGalleryViewModel.class);
            arGalleryViewModel = viewModelProvider.get(
                    ThumbnailGalleryViewModel.generateKey("AR"),
                    ThumbnailGalleryViewModel.class);
            searchViewModel = viewModelProvider.get(SearchViewModel.generateKey("Search"),
                    SearchViewModel.class);

            searchViewModel.setFocusListener(this::onSearchFocusChanged);
            searchViewModel.getSearchMode().observe(this, this::onSearchModeChanged);

            CheckinController checkinController = platform.getCheckinController();

            loadingStatus = new LoadingStatus();

            // Start a Camera Plus checkin right away (independent of location)
            loadingStatus.startLoadingTimer("First checkin");
            // An empty GeoLocation lets the first checkin start before any location fix;
            // onLocationUpdated swaps in a new request once a fix arrives.
            GeoLocation initialGeoLoc = new GeoLocation();
            CheckinRequest initialRequest = checkinController.updateCheckin(initialGeoLoc);
            checkinRequest = initialRequest;
            initialRequest.getCheckin().observe(this, checkin ->
                    onInitialCheckin(initialRequest, checkin));

            // Each location update may produce a new checkin request, and only a new request gets
            // an observer.
            GoldCamera.getInstance().getLocation().observe(this, location ->
                    onLocationUpdated(checkinController, location));

            // Observe the capture mode selection
            bottomBarViewModel.getCaptureMode().observe(this, this::onCaptureModeChanged);

            // The observer passes sheet visibility to forwardCheckinMenuVisibility together with
            // the four menus that take part in analytics.
            CheckinMenuObserver checkinMenuObserver = new CheckinMenuObserver(this, trendingMenu,
                    arMenu, searchMenu, aroundMeMenu);
            checkinMenuSheetViewModel.isMenuVisible().observe(this, checkinMenuObserver);
            checkinMenuHorizontalViewModel = viewModelProvider.get(CheckinMenuHorizontalViewModel.class);
            checkinMenuSheetViewModel.getSelectedCheckinMenu().observe(this, this::onCheckinMenuSelected);
            checkinMenuHorizontalViewModel.setCheckinMenuListener(clickedCheckinMenu ->
                    onCheckinMenuItemClicked(freeFormTextMenu, clickedCheckinMenu));

            // The update dialog is observed only when appState.isLaunched() is false.
            if (!appState.isLaunched())
                platform.getUpdateViewModel().observe(this, this::onUpdateEvent);

            AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
            AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);
            // Location status, network status and loading state feed the alert monitor.
            // applyAlertBox then pushes the resulting alert box into three view models.
            locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
            AlertTapHandler alertTapHandler = new AlertTapHandler(this,
                    permissionRequester, permissionChecker, GoldCamera.getInstance().getLocation());
            AlertMonitor alertMonitor = new AlertMonitor(
                    locationStatus,
                    platform.getNetworkStatus(),
                    loadingStatus.getLoadingState());
            AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
            alertBoxController.getAlertBox()
                    .observe(this, alertBox ->
                            applyAlertBox(checkinController, alertTapHandler, alertBox));

            bottomCheckinMenuViewModel.getSelectedCell().observe(this, cell ->
                    onCheckinCellSelected(thumbnailRibbonViewModel, cell));

            // The Trending and AR frame sheets go to their gallery view models; an Around Me sheet
            // change refreshes the bottom menu instead.
            trendingMenu.getFrameSheetLiveData().observe(this, this::applyFrameSheet);
            aroundMeMenu.getFrameSheetLiveData().observe(this, fs -> updateAroundMeCheckin(aroundMeMenu, fs));
            arMenu.getFrameSheetLiveData().observe(this, arGalleryViewModel::setFrameSheet);

            orientationListener = new OrientationListener(this, 3);
            orientationListener.getOrientation().observe(this, orientation ->
                    onOrientationChanged(thumbnailRibbonViewModel, orientation));

            // Sets the initial HDR, flash and timer values and the default event parameters;
            // setupListeners then observes flash and HDR changes.
            initTopBarDefaults();
            setupListeners();

            // Initialize Facebook SDK.
            FacebookSdk.sdkInitialize(getApplicationContext());

            // Zoom and focus both act on previewController; the focus controller also works with
            // drawingView.
            zoomController = new ZoomController(previewController);

            focusController = new FocusController(previewController, drawingView);

            // When launched, the sheet opens on Trending so the visible sheet has a selected menu.
            // The fromFrontCamera extra sets frontFacing and the camera_direction parameter.
            if (appState.isLaunched()) {
                // The sheet's first page, so the visible sheet has a selected menu.
                checkinMenuSheetViewModel.selectCheckinMenu(trendingMenu);
                checkinMenuSheetViewModel.showMenu();

                if (getIntent().getBooleanExtra("fromFrontCamera", false)) {
                    frontFacing = true;
                    eventReporter.setDefaultEventParameter("camera_direction",
                            "lens_facing_front");
                }
            } else checkinMenuSheetViewModel.hideMenu();

            // Fragments are added only on a fresh start. After recreation the fragment manager
            // restores them, and adding them again would stack duplicates.
            if (savedInstanceState == null)
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.onboardingFragmentContainer, new OnboardingFragment(),
                                OnboardingFragment.class.getName())
                        .replace(R.id.thumbnailRibbonFragmentContainer, new ThumbnailRibbonFragment())
                        .replace(R.id.overlayContainer, new OverlayFragment())
                        .replace(R.id.checkinMenuHorizontalContainer, new CheckinMenuHorizontalFragment())
                        .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics screen name is the selected menu's category in lower case while the sheet
        // is visible, and Camera otherwise.
        String screenName = "Camera";
        if (checkinMenuSheetViewModel.isMenuVisible().getValue()) {
            CheckinMenu checkinMenu = checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue();
            screenName = checkinMenu.getCategoryType().toString().toLowerCase();
        }
        eventReporter.changeScreen("ActivityCamera", screenName);
        if (orientationListener.canDetectOrientation()) orientationListener.enable();

        // Clears the gallery feature dot when it is showing and the time-travel dot is not.
        if (bottomBarViewModel.isGalleryFeatureDotVisible().getValue() != null
                && bottomBarViewModel.isGalleryFeatureDotVisible().getValue()
                && !appState.isTimeTravelDotVisible()) {
            bottomBarViewModel.setGalleryFeatureDotVisible(false);
        }

        drawingView.setHaveFaces(false, null);

        // Start the camera preview
        boolean cameraGo = startPreview();

        // startPreview returns false when the camera or storage permission is missing. The dialog
        // cannot be cancelled, and its OK button finishes the activity.
        if (!cameraGo)
            new AlertDialog.Builder(this).setTitle("Alert").setMessage("Camera is not accessible. It may be in use by another app. Please close that app and try again.").setCancelable(false).setPositiveButton("OK", this::finishOnDismiss).create().show();

        CameraPlusUI.getMediaRepository().loadMedia(this);

        // Posted so the top bar is laid out first and getHeight returns its real height for the
        // onboarding margin.
        topBarFragment.getView().post(this::updateTopMargin);

        locationStatus.onActivityResume();

        // Starts a recording whose audio permission was granted while the activity was paused.
        if (pendingRecordingStart) {
            pendingRecordingStart = false;
            startRecording();
        }

        // The smart search flag is copied from app state on every resume.
        if (appState.isShowSmartSearch()) {
            searchViewModel.setSmartSearchFeatureEnable(true);
        } else {
            searchViewModel.setSmartSearchFeatureEnable(false);
        }
    }

    /**
     * Onboarding content is offset by the measured height of the top bar.
     */
    private void updateTopMargin() {
        int height = topBarFragment.getView().getHeight();
        onboardingViewModel.setTopMargin(height);
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationListener.disable();
        drawingView.setHaveFaces(false, null);
        // An active recording is stopped first; then the preview is stopped with an empty
        // callback.
        if (recordState == RecordState.RECORDING) {
            stopVideoRecording();
        }
        previewController.stop(v -> {});
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time the window regains focus.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Only the first event of a volume-down press (repeat count 0) triggers the shutter and is
     * consumed; repeats of a held key and all other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume down button works as a shutter button
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getRepeatCount() == 0) {
            // Same timer rule as startCaptureWithTimer: a positive duration starts a countdown,
            // otherwise the photo is taken at once. Unlike that path, the blocking view and the
            // horizontal menu are left as they are.
            int timerSeconds =
                    topBarViewModel.getTimerState().getValue() != null ?
                            topBarViewModel.getTimerState().getValue().getDuration()
                            : 0;
            if (timerSeconds > 0) {
                startCountdown(timerSeconds);
            } else {
                takePhoto();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event goes to zoom handling unless a sticker is selected. A non-null rect means
        // the zoom changed, and it is pushed in through a copied preview config.
        if (!overlayViewModel.isStickerSelected()) {
            Rect zoomRect = zoomController.handleTouch(event);
            if (zoomRect != null) {
                PreviewController controller = previewController;
                PreviewConfig previewConfig =
                        new PreviewConfig.Builder(controller.getPreviewConfig())
                                .setZoomRect(zoomRect)
                                .build();
                controller.updatePreview(previewConfig, v -> {});
            }
        }
        // A touch-down below the top of the preview and above the top of the visible ribbon hides
        // the ribbon.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (thumbnailRibbonContainer.getVisibility() == View.VISIBLE
                    && event.getY() > previewContainer.getY()
                    && event.getY() < thumbnailRibbonContainer.getY()) {
                hideRibbon();
            }
        }
        // Don't tell focus controller when the menu is visible
        if (checkinMenuSheetViewModel.isMenuVisible().getValue() != null
                && checkinMenuSheetViewModel.isMenuVisible().getValue())
            return super.dispatchTouchEvent(event);
        // Focus taps are ignored during onboarding (any step except DONE), while the sheet is
        // visible and while a sticker is selected. Every path still passes the event to super so
        // the views receive it.
        if (onboardingViewModel.getStep().getValue() != null
                && onboardingViewModel.getStep().getValue() != OnboardingViewModel.Step.DONE)
            return super.dispatchTouchEvent(event);
        if (overlayViewModel.isStickerSelected()) return super.dispatchTouchEvent(event);
        focusController.handleTouch(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Must run after setContentView and before anything uses these fields; the two bar fragments
     * come from the layout by id.
     */
    private void bindViews() {
        topBarFragment = (TopBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.topBarFragment);
        bottomBarFragment = (BottomBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bottomBarFragment);
        previewContainer = findViewById(R.id.frameLayoutCameraPreview);
        timerSwitcher = findViewById(R.id.textSwitcherCameraTimer);
        drawingView = findViewById(R.id.drawingViewCameraUtil);
        videoTimerView = findViewById(R.id.imgVideoTimer);
        previewSurface = findViewById(R.id.autofitsurfaceview_camera_preview);
        recordingBlockingView = findViewById(R.id.recordingBlockingView);
        switchBlockingView = findViewById(R.id.switchBlockingView);
        thumbnailRibbonContainer = findViewById(R.id.thumbnailRibbonFragmentContainer);
        checkinMenuContainer = findViewById(R.id.checkinMenuHorizontalContainer);
        ribbonToggleButton = findViewById(R.id.toggleRibbonButton);
    }

    private void setTransparentStatusBar() {
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is read, and an empty result array is ignored. A grant while the
        // activity is not resumed defers the start to onResume; a denial shows the dialog that
        // links to app settings.
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION && grantResults.length > 0) {
            boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startRecording();
                } else pendingRecordingStart = true;
            } else {
                showAudioPermissionDialog();
            }
        }
    }

    public void forwardCheckinMenuVisibility(GlobalCheckinMenu trendingMenu,
                                             ARCheckinMenu arMenu,
                                             SearchCheckinMenu searchMenu,
                                             AroundMeCheckinMenu aroundMeMenu,
                                             Boolean isMenuVisible) {
        // Passes straight to the private visibility handler with the same arguments.
        onCheckinMenuVisibilityChanged(trendingMenu, arMenu, searchMenu, aroundMeMenu, isMenuVisible);
    }

    @Override
    public void onBackPressed() {
        // A visible sheet hides itself before launch or finishes the activity after launch. With
        // no sheet, an active recording stops; otherwise the sheet opens after launch, or the
        // activity finishes before launch.
        if (checkinMenuSheetViewModel.isMenuVisible().getValue() != null
                && checkinMenuSheetViewModel.isMenuVisible().getValue()) {
            if (!appState.isLaunched()) // Hide the menu if going back when the app has not been launched
                checkinMenuSheetViewModel.hideMenu();
            else finish();
        } else if (recordState == RecordState.RECORDING) { // Stop video recording if back is pressed
            stopVideoRecording();
        } else if (appState.isLaunched()) checkinMenuSheetViewModel.showMenu();
        else finish();
    }

    @Override
    public void onClick(Object o, CameraButton button) {
        // OPEN and FILTER both open the sheet. In Photo mode ACTION shoots through the timer path.
        // In the other modes it starts a recording when IDLE and stops one when RECORDING, and
        // does nothing while STARTING or STOPPING.
        switch (button) {
            case OPEN:
            case FILTER:
                showCheckinMenu();
                break;
            case SWITCH_CAMERA:
                switchCamera();
                break;
            case ACTION:
                if (captureMode == CaptureMode.Photo) {
                    startCaptureWithTimer();
                } else { // Video recording mode
                    if (recordState == RecordState.IDLE) {
                        startRecordingIfAudioGranted();
                    } else if (recordState == RecordState.RECORDING) {
                        stopVideoRecording();
                    }
                }
                break;
        }
    }

    private void initTopBarDefaults() {
        topBarViewModel.setHdrState(HdrController.State.OFF, false);
        topBarViewModel.setFlashState(FlashController.State.AUTO, false);
        topBarViewModel.setTimerState(TimerController.State.OFF, false);
        // The timer observer only copies the duration into the camera_timer event parameter; the
        // duration itself is read again at each shot.
        topBarViewModel.getTimerState().observe(this, this::onTimerStateChanged);
        eventReporter.setDefaultEventParameter("camera_effects", "Off");
        eventReporter.setDefaultEventParameter("show_watermark",
                Boolean.toString(appState.isShowWatermark()));
        eventReporter.setDefaultEventParameter("smart_search",
                Boolean.toString(appState.isShowSmartSearch()));
        eventReporter.setDefaultEventParameter("camera_direction",
                "lens_facing_back");
    }

    private void setupListeners() {
        setupModeButton();
        setupEffectButton();
        observeHdrState();
        observeFlashState();
    }

    private void setupEffectButton() {
        topBarFragment.getEffectButton().setOnClickListener(this::showEffectsDialog);
    }

    private void observeFlashState() {
        topBarViewModel.getFlashState()
                .observe(this, this::onFlashStateChanged);
    }

    private void observeHdrState() {
        topBarViewModel.getHdrState()
                .observe(this, this::onHdrStateChanged);
    }

    private void applyAlertBox(CheckinController checkinController,
                               AlertTapHandler alertTapHandler,
                               AlertBox alertBox) {
        // A non-null alert box gets a tap listener that routes to onAlertTapped; a null one clears
        // the alert in all three view models.
        if (alertBox != null) {
            alertBox.setOnTapListener(alertType ->
                    onAlertTapped(checkinController, alertTapHandler, alertType));
        }
        bottomCheckinMenuViewModel.setAlert(alertBox);
        trendingGalleryViewModel.setAlert(alertBox);
        arGalleryViewModel.setAlert(alertBox);
    }

    private void startCaptureWithTimer() {
        // The blocking view and the disabled horizontal menu stop further input during the shot. A
        // finish method hides the view, and playShutterAnimation enables the menu again.
        recordingBlockingView.setVisibility(View.VISIBLE);
        checkinMenuHorizontalViewModel.setEnabled(false);
        int timerSeconds = topBarViewModel.getTimerState().getValue() == null ?
                0 : topBarViewModel.getTimerState().getValue().getDuration();
        if (timerSeconds > 0) {
            startCountdown(timerSeconds);
        } else {
            // Take the photo immediately if no timer.
            takePhoto();
        }
    }

    private void onInitialCheckin(CheckinRequest checkinRequest, Checkin checkin) {
        // Delegates to applyCheckinResult with the request this observer was attached to.
        applyCheckinResult(checkin, checkinRequest);
    }

    private void onLocationUpdated(CheckinController controller, Location location) {
        // Null locations are ignored. The controller may return the current request again; the
        // identity check avoids a second observer, and only a new request resets the bottom menu
        // to placeholders.
        if (location != null) {
            GeoLocation geoLoc = new GeoLocation();
            geoLoc.setLocation(location);
            CheckinRequest checkinRequest = controller.updateCheckin(geoLoc);
            if (ActivityCamera.this.checkinRequest != checkinRequest) {
                bottomCheckinMenuViewModel.showPlaceholders();
                ActivityCamera.this.checkinRequest = checkinRequest;
                checkinRequest.getCheckin().observe(ActivityCamera.this, checkin ->
                        onLocationCheckin(checkinRequest, checkin));
            }
        }
    }

    private void onLocationCheckin(CheckinRequest checkinRequest, Checkin checkin) {
        // Same handling as the initial checkin, bound to the request created for this location.
        applyCheckinResult(checkin, checkinRequest);
    }

    private void onRetryCheckin(CheckinRequest checkinRequest, Checkin checkin) {
        // Same handling, bound to the request created by the retry alert.
        applyCheckinResult(checkin, checkinRequest);
    }

    private void applyCheckinResult(Checkin checkin, CheckinRequest checkinRequest) {
        // The observer is removed once its request is complete, even when the checkin is null.
        if (checkinRequest.isComplete())
            checkinRequest.getCheckin().removeObservers(this);
        // A null checkin leaves the menus unchanged and the loading timer running.
        if (checkin == null) return;
        loadingStatus.finishLoadingTimer();
        // A result from an older request is still applied while the current request is incomplete;
        // once the current one completes, older results are dropped.
        if (checkinRequest != this.checkinRequest
                && this.checkinRequest.isComplete()) return;
        if (!checkinLoaded) {
            checkinLoaded = true;
        }
        // Each checkin is paired with the current space-time location, and the search menu is
        // skipped because it is not fed from checkins.
        SpaceTimeLocation location = platform.getTimeController().getCurrentSpaceTimeLocation();
        FrameCheckin frameCheckin = new FrameCheckin(checkin, location);
        for (CheckinMenu menu : checkinMenus) {
            if (!(menu instanceof SearchCheckinMenu)) {
                menu.updateCheckin(frameCheckin);
            }
        }
        checkinMenuHorizontalViewModel.setCheckinMenuItems(checkinMenus);
        checkinMenuSheetViewModel.setCheckinMenuItems(checkinMenus);
    }

    private void updateAroundMeCheckin(AroundMeCheckinMenu menu, FrameSheet frameSheet) {
        // Refreshes the bottom menu from the Around Me menu whenever its frame sheet changes.
        bottomCheckinMenuViewModel.updateCheckin(menu, false);
    }

    private void startCountdown(int timerSeconds) {
        // Example: 3 seconds gives 3500 ms, so the ticks one second apart show 3500/1000 = 3, then
        // 2 and 1 by integer division. onFinish hides the switcher and shoots.
        long totalTime = (long) ((timerSeconds + .5) * 1000);
        new CountDownTimer(totalTime, 1000) {
            public void onTick(long millisUntilFinished) {
                timerSwitcher.setVisibility(View.VISIBLE);
                timerSwitcher.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                timerSwitcher.setText("");
                timerSwitcher.setVisibility(View.GONE);

                // Take the photo
                takePhoto();
            }
        }.start();
    }

    private void updateTimerPosition() {
        // Portrait places the timer 40 px in from the right edge and 40 px below the top bar.
        // Example: a screen 1080 px wide and a timer 200 px wide give x = 840.
        int newX = screenSize.x - videoTimerView.getWidth() - 40;
        int newY = topBarFragment.getView().getHeight() + 40;
        float targetRotation = 0f;

        // Landscape rotates the timer 90 degrees and moves it above the bottom bar. Reverse
        // landscape rotates it 270 degrees and moves it to the left edge, 30 px lower than in
        // portrait.
        if (orientation == ScreenOrientation.LANDSCAPE) {
            targetRotation = 90f;

            newX = screenSize.x - videoTimerView.getHeight() - 50;
            newY = screenSize.y - bottomBarFragment.getView().getHeight() - 40;
        } else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
            targetRotation = 270f;

            newX = -30;
            newY = newY + 30;
        }

        videoTimerView.setRotation(targetRotation);
        videoTimerView.setX(newX);
        videoTimerView.setY(newY);
    }

    private void startRecording() {
        // Locks the UI before anything starts: the menu is disabled, the ribbon and its toggle are
        // hidden, the state becomes STARTING, and overlay movement is frozen with its selection
        // cleared.
        checkinMenuHorizontalViewModel.setEnabled(false);
        hideRibbon();
        ribbonToggleButton.setVisibility(View.GONE);
        setRecordState(RecordState.STARTING);
        recordingBlockingView.setVisibility(View.VISIBLE);
        overlayViewModel.setMovementEnabled(false);
        overlayViewModel.clearSelection();
        updateTimerPosition();
        // createOutputFile returns null in Photo mode, but this path runs only in the other
        // capture modes.
        recordingFile = createOutputFile();
        recordingOverlay = selectedOverlay;
        MediaType mediaType = captureMode == CaptureMode.GIF || captureMode == CaptureMode.Boomerang ?
                MediaType.GIF : MediaType.VIDEO;
        // There are three ways to start. A non-DeepAR overlay is rendered first and recording
        // begins in onFrameRendered. Otherwise, text outside AR mode becomes the overlay file.
        // Otherwise recording starts with no overlay file.
        if (selectedOverlay != null && selectedOverlay.getFrame().getFrameInfo().getContentType() != ContentType.DEEP_AR) {
            platform.getFrameRenderer().add(
                    new FrameRenderTask(recordingOverlay.getFrame(), orientation, true, false,
                            this::onFrameRendered
                    )
            );
        } else if (freeFormTextLayer != null && !arModeEnabled) {
            // Text is drawn onto a blank 1080x1440 bitmap, the same size as the photo config, and
            // the watermark is added if enabled.
            Bitmap drawnBitmap = GeoFilterHelper.mergeImageAndTextLayer(Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888), freeFormTextLayer, 0);
            if (appState.isShowWatermark()) {
                drawnBitmap = WatermarkMerger.addWatermark(drawnBitmap, getResources());
            }
            // Every merge path in this class writes the same cache file name, temp.png, so each
            // write replaces the previous one.
            File resultFile = new File(getCacheDir(), "temp.png");
            try (FileOutputStream stream = new FileOutputStream(resultFile)) {
                drawnBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (IOException e) {
                Timber.e(e);
                // If writing fails, the recording still starts, with no overlay file.
                resultFile = null;
            }
            // Background platform work is paused while recording. It resumes in the false branch
            // of the recording-state callbacks or in finishRecording.
            platform.pauseBackgroundTasks();
            previewController.startRecording(recordingFile, resultFile, orientation,
                    captureMode,
                    this::postGifRecordingState);
        } else {
            platform.pauseBackgroundTasks();
            previewController.startRecording(recordingFile, null, orientation,
                    captureMode, this::postVideoRecordingState);
        }
    }

    private void onFrameRendered(FrameRenderResult frameRenderResult) {

        // Recording starts only once the overlay image exists. A failed render resets the UI on
        // the UI thread and never starts recording.
        if (frameRenderResult.isSuccess()) {
            Bitmap resultBitmap = null;
            Bitmap drawnBitmap;
            File resultFile = null;
            // For DEFAULT content the rendered filter file is used as it is unless a watermark or
            // text must be added. A missing file's path is still passed on unchanged.
            if (recordingOverlay.getFrame().getFrameInfo()
                    .getContentType() == ContentType.DEFAULT) {
                resultFile = new File(frameRenderResult.getFilterPath());
                if (resultFile.exists() && (appState.isShowWatermark() || freeFormTextLayer != null)) {
                    resultBitmap = BitmapFactory.decodeFile(frameRenderResult.getFilterPath());
                    if (freeFormTextLayer != null) {
                        resultBitmap = GeoFilterHelper.mergeImageAndTextLayer(resultBitmap, freeFormTextLayer, 0);
                    }

                    drawnBitmap = resultBitmap;
                    if (appState.isShowWatermark()) {
                        drawnBitmap = WatermarkMerger.addWatermark(resultBitmap, getResources());
                    }
                    resultFile = new File(getCacheDir(), "temp.png");
                    try (FileOutputStream stream = new FileOutputStream(resultFile)) {
                        drawnBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } catch (IOException e) {
                        Timber.e(e);
                        // If the merged copy cannot be written, the recording falls back
                        // to the plain rendered filter.
                        resultFile = new File(frameRenderResult.getFilterPath());
                    }
                }
            } else {
                // For other content types the sticker is drawn over the filter image. Glide's
                // get() blocks this thread until that image loads at 1080x1440.
                Bitmap stickerBitmap = BitmapFactory.decodeFile(frameRenderResult.getStickerPath());
                if (frameRenderResult.getFilterPath() != null) {
                    try {
                        resultBitmap = Glide.with(this)
                                .asBitmap()
                                .load(frameRenderResult.getFilterPath())
                                .submit(1080, 1440)
                                .get();
                    } catch (ExecutionException | InterruptedException e) {
                        Timber.e(e);
                    }
                }
                // With no filter path or a failed load, a blank 1080x1440 bitmap in the sticker's
                // config serves as the base.
                if (resultBitmap == null)
                    resultBitmap = Bitmap.createBitmap(1080, 1440, stickerBitmap.getConfig());
                drawnBitmap = GeoFilterHelper.mergeImageAndStickerLayer(resultBitmap,
                        stickerBitmap, recordingOverlay.getFrame(), recordingOverlay.getStickerLayer(), freeFormTextLayer, 0);

                if (appState.isShowWatermark()) {
                    drawnBitmap = WatermarkMerger.addWatermark(drawnBitmap, getResources());
                }

                resultFile = new File(getCacheDir(), "temp.png");

                try (FileOutputStream stream = new FileOutputStream(resultFile)) {
                    drawnBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (IOException e) {
                    Timber.e(e);
                    // A failed write starts the recording with no overlay file.
                    resultFile = null;
                }

            }
            platform.pauseBackgroundTasks();
            previewController.startRecording(recordingFile, resultFile, orientation, captureMode,
                    this::postRecordingState);
        } else {
            runOnUiThread(this::resetRecordingUi);
        }
    }

    private void postArModeChange(Boolean value) {
        // Moves onto the UI thread before applying the AR mode result.
        runOnUiThread(() -> onArModeChanged(value));
    }

    private void hideRecordingBlockingView() {
        recordingBlockingView.setVisibility(View.GONE);
    }

    private void stopVideoRecording() {
        // The UI resets even when not recording, but a stop is issued only from RECORDING, so
        // repeated calls or calls during STARTING send no second stop. The blocking view stays up
        // until finishRecording hides it.
        recordingBlockingView.setVisibility(View.VISIBLE);
        videoTimerView.setVisibility(View.INVISIBLE);
        checkinMenuHorizontalViewModel.setEnabled(true);
        ribbonToggleButton.setVisibility(View.VISIBLE);
        if (recordState == RecordState.RECORDING) {
            setRecordState(RecordState.STOPPING);
            stopRecording();
        }
    }

    private void stopRecording() {
        // The preview controller reports the recorded duration to onRecordingFinished.
        previewController.stopRecording(this::onRecordingFinished);
    }

    private void showRibbonView() {
        thumbnailRibbonContainer.setVisibility(View.VISIBLE);
        // Sets the starting offset again as the slide-in animation begins.
        thumbnailRibbonContainer.setTranslationY(thumbnailRibbonContainer.getHeight());
    }

    private void hideRibbonFinished() {
        // INVISIBLE keeps the container's layout space, and the toggle icon switches back to the
        // up chevron.
        thumbnailRibbonContainer.setVisibility(View.INVISIBLE);
        ribbonToggleButton.setImageResource(com.pelvovel.cameraplus.ui.R.drawable.com_pelvovel_ui_ic_chevron_up_white_24dp);
    }

    /**
     * Builds each of the countdown switcher's views: large white centred text.
     */
    private View createTimerTextView() {
        TextView timerTextView = new TextView(this);
        timerTextView.setGravity(Gravity.CENTER);
        timerTextView.setTextSize(42);
        timerTextView.setTextColor(Color.WHITE);
        return timerTextView;
    }

    private void showRibbon() {
        // Does nothing when the ribbon is already visible. Otherwise the container starts one
        // height below its place and slides to 0; at the end the toggle shows the down chevron,
        // and the toggle itself returns to offset 0.
        if (thumbnailRibbonContainer.getVisibility() == View.VISIBLE) return;
        thumbnailRibbonContainer.setTranslationY(thumbnailRibbonContainer.getHeight());
        thumbnailRibbonContainer.animate()
                .withStartAction(this::showRibbonView)
                .translationY(0)
                .withEndAction(this::setRibbonUpIcon);
        ribbonToggleButton.animate()
                .translationY(0);
    }

    private void hideRibbon() {
        if (thumbnailRibbonContainer.getVisibility() == View.VISIBLE) {
            // Slides the ribbon down by its own height. The toggle moves so its bottom meets the
            // top of the horizontal menu: a menu at y 1600 and a 100 px button at y 1400 give an
            // offset of 100.
            thumbnailRibbonContainer.animate()
                    .translationY(thumbnailRibbonContainer.getHeight())
                    .withEndAction(this::hideRibbonFinished);
            ribbonToggleButton.animate()
                    .translationY(checkinMenuContainer.getY()
                            - ribbonToggleButton.getY()
                            - ribbonToggleButton.getHeight());
        }
    }

    private void setRibbonUpIcon() {
        ribbonToggleButton.setImageResource(com.pelvovel.cameraplus.ui.R.drawable.com_pelvovel_ui_ic_chevron_down_white_24dp);
    }

    private void showAudioPermissionDialog() {
        // Settings opens this app's details page; Cancel does nothing, so no recording starts.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("To use video, the app needs to access your video camera. Do you want to enable video?");
        builder.setPositiveButton("Settings", this::openAppSettings);
        builder.setNegativeButton("Cancel", (di, i) -> {});
        builder.show();
    }

    private void openAppSettings(DialogInterface di, int i) {
        // Display the app settings page
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app rather than a general list.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void onPhotoTaken(final CaptureRequest captureRequest, byte[] photoBytes) {
        // Called back by the preview controller. The shutter animation is posted to the UI thread,
        // while the sound and the save start on the callback's own thread.
        Timber.d("Photo taken");
        runOnUiThread(this::playShutterAnimation);
        // Play shutter sound
        shootSound(0);
        savePhotoWithOverlay(captureRequest, photoBytes);
    }

    // Method used for taking shutter sound.
    public void shootSound(int soundIndex) {
        // Plays nothing when the notification volume is 0.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume == 0)
            return;
        String shutterUri = null;
        // Index 1 picks the focus sound and any other value picks the click.
        if (soundIndex == 1) {
            shutterUri = "file:///system/media/audio/ui/camera_focus.ogg";
        } else { // Default shutter sound
            shutterUri = "file:///system/media/audio/ui/camera_click.ogg";
        }

        MediaPlayer _shootMP = null;
        // MediaPlayer.create returns null when the file cannot be loaded; a created player resets
        // and releases itself when playback completes.
        _shootMP = MediaPlayer
                .create(getApplicationContext(), Uri.parse(shutterUri));
        if (_shootMP != null) {
            _shootMP.start();
            _shootMP.setOnCompletionListener(mp -> {
                mp.reset();
                mp.release();
            });
        }
    }

    private void playShutterAnimation() {
        Animation shutterAnim = AnimationUtils.loadAnimation(this, R.anim.camera_shutter);
        previewSurface.startAnimation(shutterAnim);
        // Also enables the horizontal menu again after startCaptureWithTimer disabled it.
        checkinMenuHorizontalViewModel.setEnabled(true);
    }

    private void savePlainPhoto(CaptureRequest captureRequest,
                                byte[] photoBytes,
                                List<String> filterIds,
                                List<FrameItem> frameItems) {
        // AR captures go through saveARPhoto; all others go through savePhoto with no overlay
        // file.
        Uri uri = captureRequest.isArMode() ?
                ContentUtil.saveARPhoto(this, photoBytes, captureRequest) :
                ContentUtil.savePhoto(this, photoBytes, null, captureRequest);
        // A null Uri means nothing was saved, so no media record or event is made, but the request
        // still finishes. The id comes from Integer.parseInt of the Uri's last segment, which must
        // be numeric.
        if (uri != null) {
            MediaData mediaData = platform.getMediaRepository()
                    .addNewMedia(Integer.parseInt(uri.getLastPathSegment()), filterIds);
            eventReporter.reportSdkEvent(
                    new FilterUsedEvent(frameItems, MediaType.PHOTO, mediaData));
        }
        runOnUiThread(() -> finishPlainPhoto(captureRequest));
    }

    private void finishPlainPhoto(CaptureRequest captureRequest) {
        // Runs on the UI thread: unblocks input and ends the capture request.
        recordingBlockingView.setVisibility(View.GONE);
        captureRequest.finishRequest();
    }

    private void savePhotoWithOverlay(CaptureRequest captureRequest,
                                      byte[] photoBytes) {
        // Null photo bytes end the request at once with nothing saved.
        if (photoBytes == null) {
            recordingBlockingView.setVisibility(View.GONE);
            captureRequest.finishRequest();
            return;
        }
        List<String> filterIds = new ArrayList<>();
        List<FrameItem> frameItems = new ArrayList<>();

        // Ids and frame items go in order: the overlay's frame item first, then the fixed text id
        // with the text as its item.
        if (captureRequest.getOverlay() != null) {
            filterIds.add(captureRequest.getOverlay().getFrameItem().getId());
            frameItems.add(captureRequest.getOverlay().getFrameItem());
        }
        if (freeFormTextLayer != null) {
            filterIds.add("-102");
            frameItems.add(new FreeFormTextFrameItem(
                    freeFormTextLayer.getText()));
        }

        // Save without rendering if there is no overlay or it's DeepAR
        if (captureRequest.getOverlay() == null ||
                captureRequest.getOverlay().getFrame().getFrameInfo().getContentType() == ContentType.DEEP_AR) {
            // Runs on the executor. Text is merged only outside AR mode, so in AR mode text is
            // left out of the image although its id is still listed.
            executor.execute(freeFormTextLayer != null && !arModeEnabled ?
                    () -> savePhotoWithTextLayer(photoBytes, captureRequest, filterIds, frameItems) :
                    () -> savePlainPhoto(captureRequest, photoBytes, filterIds, frameItems));
        } else { // Otherwise render the overlay and merge it with the camera photo
            // Any other overlay is rendered first; the callback merges and saves it.
            platform.getFrameRenderer().add(
                    new FrameRenderTask(captureRequest.getOverlay().getFrame(),
                            captureRequest.getScreenOrientation(), true, false,
                            renderResult -> onOverlayPhotoRendered(captureRequest, photoBytes, filterIds, frameItems,
                                    renderResult)
                    )

            );
        }
    }

    private void savePhotoWithTextLayer(byte[] photoBytes, CaptureRequest captureRequest, List<String> filterIds,
                                        List<FrameItem> frameItems) {
        // Text is drawn on a blank 1080x1440 bitmap and written as the overlay file. No watermark
        // is added on this path, unlike the recording path.
        Bitmap drawnBitmap = GeoFilterHelper.mergeImageAndTextLayer(Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888), freeFormTextLayer, 0);
        File stickerFile = new File(getCacheDir(), "temp.png");
        try (FileOutputStream stream = new FileOutputStream(stickerFile)) {
            drawnBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            Timber.e(e);
            // If the write fails, the photo is saved without the text.
            stickerFile = null;
        }
        // savePhoto combines the camera bytes and the overlay file, then indexing and the event
        // follow the same rules as savePlainPhoto.
        Uri uri = ContentUtil.savePhoto(this, photoBytes, stickerFile, captureRequest);
        if (uri != null) {
            MediaData mediaData = platform.getMediaRepository()
                    .addNewMedia(Integer.parseInt(uri.getLastPathSegment()), filterIds);
            eventReporter.reportSdkEvent(
                    new FilterUsedEvent(frameItems, MediaType.PHOTO, mediaData));
        }
        // Finishes on the UI thread exactly as the plain path does.
        runOnUiThread(() -> finishTextPhoto(captureRequest));
    }

    private void finishTextPhoto(CaptureRequest captureRequest) {
        recordingBlockingView.setVisibility(View.GONE);
        captureRequest.finishRequest();
    }

    private void onOverlayPhotoRendered(CaptureRequest captureRequest,
                                        byte[] photoBytes,
                                        List<String> filterIds,
                                        List<FrameItem> frameItems,
                                        FrameRenderResult frameRenderResult) {
        File resultFile = null;
        Uri uri;
        // A failed render saves the photo with no overlay but still reports the overlay's ids.
        if (frameRenderResult.isSuccess()) {
            Bitmap resultBitmap;
            Bitmap drawnBitmap;
            if (captureRequest.getOverlay().getFrame().getFrameInfo().getContentType() == ContentType.DEFAULT) {
                // DEFAULT content without text uses the rendered filter file as the overlay.
                if (freeFormTextLayer == null) {
                    resultFile = new File(frameRenderResult.getFilterPath());
                } else {
                    try {
                        // With text, the filter is loaded at 1080x1440 and merged with the text
                        // onto a blank bitmap. Any load or write failure falls back to the plain
                        // filter file.
                        resultBitmap = Glide.with(this)
                                .asBitmap()
                                .load(frameRenderResult.getFilterPath())
                                .submit(1080, 1440)
                                .get();
                        drawnBitmap = GeoFilterHelper.mergeImageAndTemplate(Bitmap.createBitmap(1080, 1440,
                                resultBitmap.getConfig()), resultBitmap, freeFormTextLayer);
                        resultFile = new File(getCacheDir(), "temp.png");
                        try (FileOutputStream stream = new FileOutputStream(resultFile)) {
                            drawnBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        } catch (IOException e) {
                            Timber.e(e);
                            resultFile = new File(frameRenderResult.getFilterPath());
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        Timber.e(e);
                        resultFile = new File(frameRenderResult.getFilterPath());
                    }
                }
            } else {
                // Sticker content: the filter image is loaded when a path exists, and otherwise,
                // or on failure, a blank bitmap in the sticker's config is the base.
                Bitmap stickerBitmap = BitmapFactory.decodeFile(frameRenderResult.getStickerPath());
                if (frameRenderResult.getFilterPath() != null) {
                    try {
                        resultBitmap = Glide.with(this)
                                .asBitmap()
                                .load(frameRenderResult.getFilterPath())
                                .submit(1080, 1440)
                                .get();
                    } catch (ExecutionException | InterruptedException e) {
                        Timber.e(e);
                        resultBitmap = Bitmap.createBitmap(1080, 1440,
                                stickerBitmap.getConfig());
                    }
                } else {
                    resultBitmap = Bitmap.createBitmap(1080, 1440,
                            stickerBitmap.getConfig());
                }
                drawnBitmap = GeoFilterHelper.mergeImageAndStickerLayer(resultBitmap,
                        stickerBitmap, captureRequest.getOverlay().getFrame(),
                        captureRequest.getOverlay().getStickerLayer(), freeFormTextLayer, 0);
                resultFile = new File(getCacheDir(), "temp.png");
                try (FileOutputStream stream = new FileOutputStream(resultFile)) {
                    drawnBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (IOException e) {
                    Timber.e(e);
                    // A failed write saves the photo without any overlay.
                    resultFile = null;
                }
            }
            uri = ContentUtil.savePhoto(this, photoBytes, resultFile, captureRequest);
            if (uri != null) {
                MediaData mediaData = platform.getMediaRepository().addNewMedia(Integer.parseInt(uri.getLastPathSegment()), filterIds);
                eventReporter.reportSdkEvent(
                        new FilterUsedEvent(frameItems, MediaType.PHOTO, mediaData));
            }
        } else {
            uri = ContentUtil.savePhoto(this,
                    photoBytes, null, captureRequest);
            if (uri != null) {
                MediaData mediaData = platform.getMediaRepository()
                        .addNewMedia(Integer.parseInt(uri.getLastPathSegment()), filterIds);
                eventReporter.reportSdkEvent(new FilterUsedEvent(frameItems, MediaType.PHOTO, mediaData));
            }
        }

        // Finishes on the UI thread exactly as the plain path does.
        runOnUiThread(() -> finishOverlayPhoto(captureRequest));
    }

    private void finishOverlayPhoto(CaptureRequest captureRequest) {
        recordingBlockingView.setVisibility(View.GONE);
        captureRequest.finishRequest();
    }

    private void takePhoto() {
        // Clears the overlay selection before capture. The request captures orientation, user
        // geolocation, selected overlay, lens and AR flag now, so later changes do not affect this
        // photo.
        overlayViewModel.clearSelection();
        final CaptureRequest captureRequest =
                new CaptureRequest(orientation, userRepository.getUser().getGeoLocation(),
                        selectedOverlay, frontFacing, arModeEnabled);
        Timber.d("Starting to take photo");
        // The request is started here and finished by whichever save path runs, including the path
        // for null bytes.
        captureRequest.startRequest();
        previewController.capturePhoto(photoBytes -> onPhotoTaken(captureRequest, photoBytes));
    }

    // Create a file in the cache directory (Android 10+) or in the DCIM camera directory to hold captured content
    private File createOutputFile() {
        // Names follow Camera_ plus a yyyyMMdd_HHmmss timestamp plus .mp4 for Video or .gif for
        // GIF and Boomerang. Photo mode gets no name, so the method returns null.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = null;
        if (captureMode == CaptureMode.Video) {
            imageFileName = "Camera_" + timeStamp + ".mp4";
        } else if (captureMode == CaptureMode.GIF || captureMode == CaptureMode.Boomerang) {
            imageFileName = "Camera_" + timeStamp + ".gif";
        }

        File storageDir = null;
        if (imageFileName != null) {
            // From Android 10 the file goes in the app cache directory; older versions use
            // DCIM/Camera, created with mkdirs, whose result is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                storageDir = new File(getCacheDir(), imageFileName);
            } else {
                storageDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "Camera"
                );

                // Make sure the directory exists
                storageDir.mkdirs();

                // File Name
                storageDir = new File(storageDir, imageFileName);
            }
        }

        return storageDir;
    }

    private void showModesDialog(View view) {
        SparseArray<String> modesMap = previewController.getModes();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Camera Modes");
        // Labels are read by index in key order, and the chosen index i maps back to its mode id
        // with keyAt(i).
        CharSequence[] modes = new CharSequence[modesMap.size()];
        for (int i = 0; i < modesMap.size(); i++) {
            modes[i] = modesMap.valueAt(i);
        }
        builder.setItems(modes, (di, i) -> onModeSelected(modesMap, di, i));
        AlertDialog modeDialog = builder.create();
        modeDialog.show();
    }

    private void showEffectsDialog(View view) {
        SparseArray<String> effectsMap = previewController.getEffects();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Camera Effects");
        // Same index-to-key mapping as the modes dialog, used for effect ids.
        CharSequence[] effects = new CharSequence[effectsMap.size()];
        for (int i = 0; i < effectsMap.size(); i++) {
            effects[i] = effectsMap.valueAt(i);
        }

        builder.setItems(effects, (di, i) -> onEffectSelected(effects, effectsMap, di, i));
        AlertDialog modeDialog = builder.create();
        modeDialog.show();
    }

    private void startRecordingIfAudioGranted() {
        // Check for audio permission
        if (PermissionHelper.checkAudioPermission(this)) {
            startRecording();
        }
    }

    private void showSavedToast() {
        int duration = Toast.LENGTH_LONG;
        // The message uses the string form of the current capture mode.
        Toast toast = Toast
                .makeText(this, String.format("%s saved to gallery", captureMode), duration);
        toast.show();
    }

    private void setupModeButton() {
        topBarFragment.getModeButton().setOnClickListener(this::showModesDialog);
    }

    private void showCheckinMenu() {
        checkinMenuSheetViewModel.showMenu();
    }

    private boolean startPreview() {
        // Posted so the container is measured before its height is derived from its width.
        previewContainer.post(this::adjustPreviewHeight);

        recordingBlockingView.setVisibility(View.GONE);

        // Both the CAMERA and WRITE_EXTERNAL_STORAGE grants are needed, otherwise the method
        // returns false. AR takes priority, then Photo; GIF and Boomerang use the VIDEO preview.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {
            if (arModeEnabled) {
                previewController.start(PreviewMode.AR,
                        previewController.getPreviewConfig(),
                        this::onCameraDeviceChange
                );
            } else if (captureMode == CaptureMode.Photo) {
                previewController.start(PreviewMode.PHOTO,
                        previewController.getPreviewConfig(),
                        this::onCameraDeviceChange
                );
            } else {
                previewController.start(PreviewMode.VIDEO,
                        previewController.getPreviewConfig(),
                        this::onCameraDeviceChange
                );
            }
            return true;
        } else
            return false;
    }

    private void adjustPreviewHeight() {
        // Height is 4/3 of the width with integer maths, multiplying first: a width of 1080 gives
        // 1440, matching the 3:4 photo size.
        int adjustedHeight = previewContainer.getMeasuredWidth() * 4 / 3;
        ViewGroup.LayoutParams lp = previewContainer.getLayoutParams();
        lp.height = adjustedHeight;

        previewContainer.requestLayout();
    }

    private void finishOnDismiss(DialogInterface di, int i) {
        finish();
    }

    private void finishOnOk(DialogInterface di, int i) {
        finish();
    }

    private void switchCamera() {
        // Zoom is reset before the lens flips. The switch blocking view stays up until
        // updateCameraAvailability runs from the device callback.
        zoomController.resetZoomLevel();
        frontFacing = !frontFacing;
        eventReporter.setDefaultEventParameter("camera_direction",
                frontFacing ? "lens_facing_front" : "lens_facing_back");
        switchBlockingView.setVisibility(View.VISIBLE);
        PreviewController controller = previewController;
        PreviewConfig previewConfig =
                new PreviewConfig.Builder(controller.getPreviewConfig())
                        .setFrontFacing(frontFacing)
                        .build();
        controller.updatePreview(previewConfig, this::onCameraDeviceChange);
    }

    private void onTimerStateChanged(TimerController.State newState) {
        eventReporter.setDefaultEventParameter("camera_timer", newState.getDuration());
    }

    private void onEffectSelected(CharSequence[] effects, SparseArray<String> effectsMap,
                                  DialogInterface di, int i) {
        // Update the App Reporter with new event parameter
        eventReporter.setDefaultEventParameter("camera_effects", effects[i].toString());
        PreviewController controller = previewController;
        PreviewConfig previewConfig =
                new PreviewConfig.Builder(controller.getPreviewConfig())
                        .setEffect(effectsMap.keyAt(i))
                        .build();
        controller.updatePreview(previewConfig, v -> {});
    }

    private void onModeSelected(SparseArray<String> modesMap, DialogInterface di, int i) {
        PreviewController controller = previewController;
        PreviewConfig previewConfig =
                new PreviewConfig.Builder(controller.getPreviewConfig())
                        .setMode(modesMap.keyAt(i))
                        .build();
        controller.updatePreview(previewConfig, v -> {});
    }

    private void applyRecordingState(Boolean value) {
        // Callback for a start after an overlay render. true means recording began. A GIF or
        // Boomerang whose record button was already released stops at once, and that early return
        // leaves the blocking view up for finishRecording. false returns to IDLE and resumes
        // background work.
        if (value) {
            setRecordState(RecordState.RECORDING);
            if (captureMode != CaptureMode.Video && bottomBarViewModel.isRecordButtonReleased()) {
                stopVideoRecording();
                return;
            }
            startTimerDisplay();
        } else {
            setRecordState(RecordState.IDLE);
            platform.resumeBackgroundTasks();
            overlayViewModel.setMovementEnabled(true);
        }
        recordingBlockingView.setVisibility(View.GONE);
    }

    private void postRecordingState(Boolean value) {
        runOnUiThread(() -> applyRecordingState(value));
    }

    private void postVideoRecordingState(Boolean value) {
        runOnUiThread(() -> applyVideoRecordingState(value));
    }

    /**
     * Same steps as applyRecordingState, reached from a start with no overlay file.
     */
    private void applyVideoRecordingState(Boolean value) {
        if (value) {
            setRecordState(RecordState.RECORDING);
            if (captureMode != CaptureMode.Video && bottomBarViewModel.isRecordButtonReleased()) {
                stopVideoRecording();
                return;
            }
            startTimerDisplay();
        } else {
            setRecordState(RecordState.IDLE);
            platform.resumeBackgroundTasks();
            overlayViewModel.setMovementEnabled(true);
        }
        recordingBlockingView.setVisibility(View.GONE);
    }

    private void postGifRecordingState(Boolean value) {
        runOnUiThread(() -> applyGifRecordingState(value));
    }

    /**
     * Same steps as applyRecordingState, reached from a start with a text overlay file.
     */
    private void applyGifRecordingState(Boolean value) {
        if (value) {
            setRecordState(RecordState.RECORDING);
            if (captureMode != CaptureMode.Video && bottomBarViewModel.isRecordButtonReleased()) {
                stopVideoRecording();
                return;
            }
            startTimerDisplay();
        } else {
            setRecordState(RecordState.IDLE);
            platform.resumeBackgroundTasks();
            overlayViewModel.setMovementEnabled(true);
        }
        recordingBlockingView.setVisibility(View.GONE);
    }

    private void startTimerDisplay() {
        videoTimerView.setVisibility(View.VISIBLE);
        // The base time is set before the first post, so the label starts at 00:00.
        recordStartTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerRunnable, 0L);
    }

    private void onRecordingFinished(Long recordingDuration) {
        // Finalization writes media and reports events, so it moves to the executor.
        executor.execute(() -> finishRecording(recordingDuration));
    }

    private void finishRecording(Long recordingDuration) {
        platform.resumeBackgroundTasks();
        overlayViewModel.setMovementEnabled(true);
        // A recording under 50 ms with the button already released is deleted, and its fields are
        // cleared so nothing is saved.
        if (recordingDuration < 50 && bottomBarViewModel.isRecordButtonReleased()) {
            boolean status = recordingFile.delete();
            Timber.d("Deleting file as recording released before it started, status %s", status);
            recordingOverlay = null;
            recordingFile = null;
        }
        // Saving needs a positive duration and a file that is still set.
        if (recordingDuration > 0 && recordingFile != null) {
            List<String> filterIds = new ArrayList<>();
            List<FrameItem> frameItems = new ArrayList<>();
            File file = recordingFile;
            Overlay overlay = recordingOverlay;
            // The fields are cleared before saving so the next recording can set them.
            recordingOverlay = null;
            recordingFile = null;
            if (overlay != null) {
                filterIds.add(overlay.getFrameItem().getId());
                frameItems.add(overlay.getFrameItem());
            }
            if (freeFormTextLayer != null) {
                filterIds.add("-102");
                frameItems.add(new FreeFormTextFrameItem(
                        freeFormTextLayer.getText()));
            }
            MediaItem mediaItem;
            // Boomerang passes twice the recorded duration: 2000 ms becomes 4000 ms. GIF passes
            // the value unchanged.
            if (captureMode == CaptureMode.GIF || captureMode == CaptureMode.Boomerang) {
                mediaItem = CameraPlusUI.getMediaRepository().addGif(
                        getContentResolver(),
                        file,
                        captureMode == CaptureMode.GIF ?
                                recordingDuration : recordingDuration * 2
                );
            } else {
                mediaItem = CameraPlusUI.getMediaRepository().addVideo(
                        getContentResolver(),
                        file,
                        recordingDuration
                );
            }
            MediaType mediaType = captureMode == CaptureMode.GIF || captureMode == CaptureMode.Boomerang ?
                    MediaType.GIF : MediaType.VIDEO;
            // A null media item skips the media record and the event, but the toast still shows.
            if (mediaItem != null) {
                MediaData mediaData = platform.getMediaRepository().addNewMedia(
                        mediaItem.getId(), filterIds);
                eventReporter.reportSdkEvent(new FilterUsedEvent(frameItems, mediaType, mediaData));
            }
            runOnUiThread(this::showSavedToast);
        }
        // State returns to IDLE whether or not anything was saved, and the blocking view is hidden
        // on the UI thread.
        setRecordState(RecordState.IDLE);
        runOnUiThread(this::hideRecordingBlockingView);
    }

    private void onFlashStateChanged(FlashController.State newState) {
        eventReporter.setDefaultEventParameter("camera_flash", newState.toString());
        Timber.i("State %s, Front %s", newState, frontFacing);
        // The choice is stored only in Photo mode, so the OFF forced on entering video does not
        // overwrite a lens's photo flash choice.
        if (captureMode == CaptureMode.Photo) {
            if (frontFacing) frontFlashState = newState;
            else backFlashState = newState;
        }

        PreviewController controller = previewController;
        // AUTO and ON map to their FlashState values; any other state maps to OFF.
        PreviewConfig previewConfig =
                new PreviewConfig.Builder(controller.getPreviewConfig())
                        .setFlashState(newState == FlashController.State.AUTO ?
                            FlashState.AUTO
                            : newState == FlashController.State.ON ?
                            FlashState.ON
                            : FlashState.OFF)
                        .build();
        controller.updatePreview(previewConfig, v -> {});
    }

    private void onHdrStateChanged(HdrController.State newState) {
        eventReporter.setDefaultEventParameter("camera_hdr", newState.toString());
        PreviewController controller = previewController;
        PreviewConfig previewConfig =
                new PreviewConfig.Builder(controller.getPreviewConfig())
                        .setEnableHdr(newState != HdrController.State.OFF)
                        .build();
        controller.updatePreview(previewConfig, v -> {});
    }

    private void setRecordState(RecordState recordState) {
        // Keeps the field and both bar view models in step; every state change goes through here.
        this.recordState = recordState;
        bottomBarViewModel.setRecordState(recordState);
        topBarViewModel.setRecordState(recordState);
    }

    private void onCaptureModeChanged(CaptureMode captureMode) {
        // A repeated mode is ignored. In AR mode the mode and event parameter are still recorded,
        // but the preview stays in AR until AR ends.
        if (this.captureMode != captureMode) {
            this.captureMode = captureMode;
            eventReporter.setDefaultEventParameter("capture_mode", captureMode.toString());
            topBarViewModel.setCaptureMode(captureMode);
            if (arModeEnabled) return;
            if (captureMode == CaptureMode.Photo) {
                previewController.changePreviewMode(PreviewMode.PHOTO, this::onPhotoModeReady);
            } else {
                previewController.changePreviewMode(PreviewMode.VIDEO, this::onVideoModeReady);
            }
        }
    }

    private void resetRecordingUi() {
        // Runs after a failed overlay render, when recording never started.
        recordingBlockingView.setVisibility(View.GONE);
        overlayViewModel.setMovementEnabled(true);
        setRecordState(RecordState.IDLE);
    }

    private void resetFlashOff() {
        topBarViewModel.setFlashState(FlashController.State.OFF, false);
    }

    private void onPhotoModeReady(Boolean value) {
        // The result flag is ignored; photo mode restores the current lens's remembered flash.
        runOnUiThread(this::applyFlashState);
    }

    private void onVideoModeReady(Boolean value) {
        // The result flag is ignored; video mode forces the flash to OFF.
        runOnUiThread(this::resetFlashOff);
    }

    private void onArModeChanged(Boolean arModeEnabled) {
        // false means the switch to AR did not succeed, so the AR flags are reverted and the
        // preview returns to photo or video. true gets the same handling as a successful device
        // change.
        if (!arModeEnabled) {
            this.arModeEnabled = false;
            topBarViewModel.setARMode(false);
            overlayViewModel.setARMode(false);
            bottomBarViewModel.setArMode(false);
            previewController.changePreviewMode(
                    captureMode == CaptureMode.Photo ? PreviewMode.PHOTO : PreviewMode.VIDEO, v -> {});
        } else {
            onCameraDeviceChange(true);
        }
    }

    private void applyFlashState() {
        // Reads the lens-specific saved state, so the top bar shows the right flash after a lens
        // switch.
        if (frontFacing) topBarViewModel.setFlashState(frontFlashState, false);
        else topBarViewModel.setFlashState(backFlashState, false);
    }

    private void updateCameraAvailability(boolean success) {
        // On success the flash button's visibility follows the device, and Photo mode restores the
        // lens's flash. On failure a dialog that cannot be cancelled finishes the activity. The
        // switch blocking view is hidden in both cases.
        if (success) {
            topBarViewModel.setFlashVisible(previewController.isFlashAvailable());
            if (captureMode == CaptureMode.Photo) {
                if (frontFacing) topBarViewModel.setFlashState(frontFlashState, false);
                else topBarViewModel.setFlashState(backFlashState, false);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Alert")
                    .setMessage("Camera is not accessible. It may be in use by another app. Please close that app and try again.")
                    .setCancelable(false)
                    .setPositiveButton("OK", this::finishOnOk)
                    .create()
                    .show();
        }
        switchBlockingView.setVisibility(View.GONE);
    }

    private void onCameraDeviceChange(boolean success) {
        Timber.d("onDeviceChange %s", success);
        // The device callback hops to the UI thread before touching views.
        runOnUiThread(() -> updateCameraAvailability(success));
    }

    private void hideSystemUi() {
        // Sticky immersive mode: the status and navigation bars are hidden and content is laid out
        // behind them.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void onSearchModeChanged(SearchMode searchMode) {
        // DEFAULT removes the label observer and the vision controller. Any other mode installs a
        // new controller and observes its labels. The current config is then applied again
        // unchanged, except in AR mode.
        if (searchMode == SearchMode.DEFAULT) {
            if (previewController.getMlVisionController() != null) {
                previewController.getMlVisionController()
                        .getImageLabelsLiveData().removeObservers(this);
            }
            previewController.setMlVisionController(null);
        } else {
            MLVisionController controller = new MLVisionController();
            previewController.setMlVisionController(controller);
            controller.getImageLabelsLiveData()
                    .observe(this, this::onImageLabels);
        }
        if (arModeEnabled) return;
        PreviewController controller = previewController;
        PreviewConfig previewConfig =
                new PreviewConfig.Builder(controller.getPreviewConfig()).build();
        controller.updatePreview(previewConfig, v -> {});
    }

    private void onImageLabels(List<ImageLabel> imageLabels) {
        List<String> texts = new ArrayList<>();
        // Label texts are forwarded in order; an empty label list sends an empty list.
        for (ImageLabel label : imageLabels) {
            texts.add(label.getText());
        }
        searchViewModel.updateSmartSearch(texts);
    }

    private void onCheckinCellSelected(ThumbnailRibbonViewModel thumbnailRibbonViewModel,
                                       CheckinMenuCell cell) {
        // A null cell is ignored. The ribbon opens on the cell's frame group with no item
        // preselected, and the sheet hides.
        if (cell == null) return;
        thumbnailRibbonViewModel.setFrameGroups(cell.getFrameGroup(), null);
        ribbonToggleButton.setVisibility(View.VISIBLE);
        checkinMenuSheetViewModel.hideMenu();
        showRibbon();
        eventReporter.reportSdkEvent(new FilterCategorySeenEvent(cell.getFrameGroup().getFrameSheet()));
    }

    private void applyFrameSheet(FrameSheet frameSheet) {
        // Trending frame sheets go to its gallery view model.
        trendingGalleryViewModel.setFrameSheet(frameSheet);
    }

    private void onTrendingThumbnailSelected(ThumbnailRibbonViewModel thumbnailRibbonViewModel,
                                             ThumbnailMenuItem trendingMenuItem) {
        // Opens the ribbon on the item's group with that item preselected; null selections are
        // ignored.
        if (trendingMenuItem != null) {
            thumbnailRibbonViewModel.setFrameGroups(trendingMenuItem.getFrameGroup(),
                    trendingMenuItem.getFrameItem());
            ribbonToggleButton.setVisibility(View.VISIBLE);
            checkinMenuSheetViewModel.hideMenu();
            showRibbon();
        }
    }

    private void onArMenuThumbnailSelected(ThumbnailRibbonViewModel thumbnailRibbonViewModel,
                                           ThumbnailMenuItem arMenuItem) {
        // Same ribbon handling as the Trending menu, for AR items.
        if (arMenuItem != null) {
            thumbnailRibbonViewModel.setFrameGroups(arMenuItem.getFrameGroup(),
                    arMenuItem.getFrameItem());
            ribbonToggleButton.setVisibility(View.VISIBLE);
            checkinMenuSheetViewModel.hideMenu();
            showRibbon();
        }
    }

    private void onSearchMenuThumbnailSelected(ThumbnailRibbonViewModel thumbnailRibbonViewModel,
                                               ThumbnailMenuItem searchMenuItem) {
        // Same ribbon handling as the Trending menu, for search results.
        if (searchMenuItem != null) {
            thumbnailRibbonViewModel.setFrameGroups(searchMenuItem.getFrameGroup(),
                    searchMenuItem.getFrameItem());
            ribbonToggleButton.setVisibility(View.VISIBLE);
            checkinMenuSheetViewModel.hideMenu();
            showRibbon();
        }
    }

    private void onTrendingHeaderVisible(GlobalCheckinMenu menu, ThumbnailMenuItem visibleHeaderItem) {
        // Reports only while the sheet is visible and this menu is selected.
        if (checkinMenuSheetViewModel.isMenuVisible().getValue()
                && checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue() == menu) {
            eventReporter.reportSdkEvent(
                    new FilterCategorySeenEvent(visibleHeaderItem.getFrameGroup()));
        }
    }

    private void onArHeaderVisible(ARCheckinMenu menu, ThumbnailMenuItem visibleHeaderItem) {
        // Same reporting rule as the Trending menu.
        if (checkinMenuSheetViewModel.isMenuVisible().getValue()
                && checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue() == menu) {
            eventReporter.reportSdkEvent(
                    new FilterCategorySeenEvent(visibleHeaderItem.getFrameGroup()));
        }
    }

    private void onSearchHeaderVisible(SearchCheckinMenu menu, ThumbnailMenuItem visibleHeaderItem) {
        // Same reporting rule as the Trending menu.
        if (checkinMenuSheetViewModel.isMenuVisible().getValue()
                && checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue() == menu) {
            eventReporter.reportSdkEvent(
                    new FilterCategorySeenEvent(visibleHeaderItem.getFrameGroup()));
        }
    }

    private void onAlertTapped(CheckinController checkinController,
                               AlertTapHandler alertTapHandler,
                               AlertType alertType) {
        // A poor-connection tap retries the checkin with the last known location, or an empty one.
        // The new request replaces the current one and restarts the loading timer; every other
        // alert type goes to the tap handler.
        if (alertType == AlertType.PoorInternetConnection) {
            // Retry the checkin
            GeoLocation geoLoc = new GeoLocation();
            Location location = GoldCamera.getInstance().getLocation().getValue();
            if (location != null)
                geoLoc.setLocation(location);
            CheckinRequest request = checkinController.updateCheckin(geoLoc);
            checkinRequest = request;
            loadingStatus.startLoadingTimer("Retrying checkin");
            request.getCheckin()
                    .observe(this, checkin -> onRetryCheckin(request, checkin));
        } else {
            // Pass to tap handler
            alertTapHandler.handleAlert(alertType);
        }
    }

    private void onRibbonBack() {
        // The ribbon's back action reopens the sheet.
        showCheckinMenu();
    }

    private void onRibbonToggleClick(View v) {
        toggleRibbon();
    }

    private void toggleRibbon() {
        // Visibility decides the direction; see showRibbon and hideRibbon.
        if (thumbnailRibbonContainer.getVisibility() == View.VISIBLE) {
            hideRibbon();
        } else {
            showRibbon();
        }
    }

    private void onOrientationChanged(ThumbnailRibbonViewModel thumbnailRibbonViewModel,
                                      ScreenOrientation orientationUpdate) {
        // Null or unchanged orientations are ignored. The bottom bar is updated, and a selected
        // ribbon item is applied to the overlay again for the new orientation.
        if (orientationUpdate != null && orientationUpdate != this.orientation) {
            this.orientation = orientationUpdate;
            bottomBarViewModel.setOrientation(orientationUpdate);
            ThumbnailRibbonItem item = thumbnailRibbonViewModel.getSelectedItem().getValue();
            if (item != null) {
                overlayViewModel.setFrameItem(item.getFrameItem(), orientationUpdate);
            }
        }
    }

    private void onRibbonItemSelected(FreeFormTextMenu freeFormTextMenu, ThumbnailRibbonItem item) {
        // A null item clears the overlay frame and leaves AR mode as it is.
        if (item == null) {
            overlayViewModel.setFrameItem(null, orientation);
        } else {
            overlayViewModel.setFrameItem(item.getFrameItem(), orientation);
            // Entering AR disables the free-form text menu, sends the menu list again and forces
            // the front lens. The result arrives through postArModeChange.
            if (item.getFrameItem().getContentType() == ContentType.DEEP_AR) {
                if (!arModeEnabled) {
                    arModeEnabled = true;
                    topBarViewModel.setARMode(true);
                    overlayViewModel.setARMode(true);
                    bottomBarViewModel.setArMode(true);
                    freeFormTextMenu.setEnabled(false);
                    checkinMenuHorizontalViewModel.setCheckinMenuItems(checkinMenus);
                    PreviewConfig previewConfig = previewController.getPreviewConfig();
                    if (!previewConfig.isFrontFacing()) {
                        previewConfig =
                                new PreviewConfig.Builder(previewConfig)
                                        .setFrontFacing(true)
                                        .build();
                        frontFacing = true;
                        eventReporter.setDefaultEventParameter("camera_direction", "lens_facing_front");
                    }
                    previewController.changePreviewMode(PreviewMode.AR, previewConfig,
                            this::postArModeChange);
                }
                // The scene is loaded for every DeepAR item, even when AR was already on.
                arController.loadScene(item.getFrameItem().getFrameInfo());
            } else {
                // Leaving AR enables text again and returns the preview to photo or video.
                if (arModeEnabled) {
                    arModeEnabled = false;
                    topBarViewModel.setARMode(false);
                    overlayViewModel.setARMode(false);
                    bottomBarViewModel.setArMode(false);
                    freeFormTextMenu.setEnabled(true);
                    checkinMenuHorizontalViewModel.setCheckinMenuItems(checkinMenus);
                    previewController.changePreviewMode(
                            captureMode == CaptureMode.Photo ? PreviewMode.PHOTO : PreviewMode.VIDEO, v -> {});
                }
            }
        }
    }

    private void onSearchFocusChanged(Boolean focused) {
        // Immersive mode is applied again once the search field loses focus.
        if (!focused) {
            hideSystemUi();
        }
    }

    private void onCheckinMenuItemClicked(FreeFormTextMenu freeFormTextMenu, CheckinMenu clickedCheckinMenu) {
        // The free-form text entry opens the text editor instead of the sheet; any other menu is
        // selected and shown in the sheet.
        if (clickedCheckinMenu == freeFormTextMenu) {
            overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.DEFAULT);
        } else {
            checkinMenuSheetViewModel.selectCheckinMenu(clickedCheckinMenu);
            showCheckinMenu();
        }
    }

    private void onCheckinMenuSelected(CheckinMenu menu) {
        // The horizontal menu always follows the selection; the screen event is sent only while
        // the sheet is visible.
        checkinMenuHorizontalViewModel.setSelectedCheckinMenu(menu);
        if (checkinMenuSheetViewModel.isMenuVisible().getValue())
            eventReporter.changeScreen("ActivityCamera",
                    menu.getCategoryType().toString().toLowerCase());
    }

    private void onCheckinMenuVisibilityChanged(GlobalCheckinMenu trendingMenu,
                                                ARCheckinMenu arMenu,
                                                SearchCheckinMenu searchMenu,
                                                AroundMeCheckinMenu aroundMeMenu,
                                                Boolean isMenuVisible) {
        // When the sheet opens, the ribbon hides and seen events go out for the selected thumbnail
        // menu's visible headers, or for the whole Around Me sheet. When it closes, the screen
        // returns to Camera.
        if (isMenuVisible != null && isMenuVisible) {
            hideRibbon();
            CheckinMenu menu = checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue();
            eventReporter.changeScreen("ActivityCamera", menu.getCategoryType().toString().toLowerCase());
            List<ThumbnailMenuItem> headerThumbnails = null;
            if (menu == trendingMenu) {
                headerThumbnails = trendingMenuViewModel.getVisibleHeaderItems();
            } else if (menu == arMenu) {
                headerThumbnails = arMenuViewModel.getVisibleHeaderItems();
            } else if (menu == searchMenu) {
                headerThumbnails = searchMenuViewModel.getVisibleHeaderItems();
            }
            if (headerThumbnails != null) {
                for (ThumbnailMenuItem menuItem : headerThumbnails) {
                    eventReporter.reportSdkEvent(new FilterCategorySeenEvent(menuItem.getFrameGroup()));
                }
            } else if (menu == aroundMeMenu) {
                eventReporter.reportSdkEvent(new FilterCategorySeenEvent(menu.getFrameSheet()));
            }
        } else {
            eventReporter.changeScreen("ActivityCamera", "Camera");
        }
    }

    private void onUpdateEvent(Event updateEvent) {
        if (updateEvent != null) {
            // The dialog is shown only when getDataIfNotHandled returns a value.
            UpdateViewModel updateViewModel = (UpdateViewModel) updateEvent.getDataIfNotHandled();
            if (updateViewModel != null) {
                QuickDialog.show(updateViewModel.getDialogViewModel(this), this);
            }
        }
    }

    private void onFreeFormTextLayerChanged(TextLayer textLayer) {
        // Replaced on every change, including to null when text is removed.
        freeFormTextLayer = textLayer;
    }

    private void onFreeFormTextModeChanged(FreeFormTextUIMode freeFormTextUIMode) {
        // Immersive mode is applied again for every mode except EDIT. EDIT and FORMATTING report
        // the free-form text screen, NONE reports Camera, and other modes leave the screen name as
        // it is.
        if (freeFormTextUIMode != FreeFormTextUIMode.EDIT) {
            hideSystemUi();
        }
        if (freeFormTextUIMode == FreeFormTextUIMode.EDIT ||
                freeFormTextUIMode == FreeFormTextUIMode.FORMATTING) {
            eventReporter.changeScreen("ActivityCamera", CategoryType.FREE_FORM_TEXT.toString().toLowerCase());
        } else if (freeFormTextUIMode == FreeFormTextUIMode.NONE) {
            eventReporter.changeScreen("ActivityCamera", "Camera");
        }
    }

    private void onOnboardingFinished(Boolean isFinished) {
        // The fragment is found by the class-name tag used when it was added, then the filter
        // badge is shown again.
        if (isFinished) {
            // Remove fragment
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(OnboardingFragment.class.getName());
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            }
            appState.setFilterBadgeHidden(false);
        }
    }

    private void onOnboardingStep(OnboardingViewModel.Step step) {
        // Every step hides the filter badge and shows the geo and time-travel dots; the gallery
        // dot shows for any step other than START.
        appState.setFilterBadgeHidden(true);
        appState.setGeoFeatureDotVisible(true);
        appState.setTimeTravelDotVisible(true);
        bottomBarViewModel.setGalleryFeatureDotVisible(step != OnboardingViewModel.Step.START);
    }

    private void onOverlaySelected(Overlay overlay) {
        // Read when the next photo or recording starts.
        selectedOverlay = overlay;
    }
}
