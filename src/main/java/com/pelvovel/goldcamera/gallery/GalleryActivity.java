/*
 * Runs a full-screen viewer for the device's photos and videos where the user can decorate a photo
 * with an overlay frame, free-form text, a date stamp or an audio tag, then save or share the
 * result. The onCreate observers carry every event: a page change sets the selected item and
 * starts a time-travel checkin for its place and date, while device location drives a separate
 * live checkin for the other menu set. Rendering, watermarking and share preparation run on a
 * single-thread executor, MP4 building runs on the video encoder's handler, and results return
 * through runOnUiThread. Selection, edit flag and overlay fields are shared across these paths.
 */
package com.pelvovel.goldcamera.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeZoneMapper;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.media.MediaData;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelRequest;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelResult;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagFragment;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagFrameItem;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagViewModel;
import com.pelvovel.cameraplus.ui.common.FrameCheckin;
import com.pelvovel.cameraplus.ui.common.FrameItem;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.cameraplus.ui.datestamp.DateStampFragment;
import com.pelvovel.cameraplus.ui.datestamp.DateStampFrameItem;
import com.pelvovel.cameraplus.ui.datestamp.DateStampViewModel;
import com.pelvovel.cameraplus.ui.event.CategoryType;
import com.pelvovel.cameraplus.ui.event.DeleteMediaEvent;
import com.pelvovel.cameraplus.ui.event.EditMediaEvent;
import com.pelvovel.cameraplus.ui.event.MediaType;
import com.pelvovel.cameraplus.ui.event.filter.FilterCategorySeenEvent;
import com.pelvovel.cameraplus.ui.event.filter.FilterSeenEvent;
import com.pelvovel.cameraplus.ui.event.filter.FilterUsedEvent;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextFrameItem;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextUIMode;
import com.pelvovel.cameraplus.ui.gallery.GalleryEditBottomFragment;
import com.pelvovel.cameraplus.ui.gallery.GalleryEditBottomViewModel;
import com.pelvovel.cameraplus.ui.gallery.GalleryEditTopFragment;
import com.pelvovel.cameraplus.ui.gallery.GalleryEditTopViewModel;
import com.pelvovel.cameraplus.ui.gallery.GalleryPreviewBottomFragment;
import com.pelvovel.cameraplus.ui.gallery.GalleryPreviewBottomViewModel;
import com.pelvovel.cameraplus.ui.gallery.GalleryPreviewTopFragment;
import com.pelvovel.cameraplus.ui.gallery.GalleryPreviewTopViewModel;
import com.pelvovel.cameraplus.ui.gallery.GalleryViewerActivity;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;
import com.pelvovel.cameraplus.ui.gallery.MediaItemInfo;
import com.pelvovel.cameraplus.ui.gallery.MediaViewerFragment;
import com.pelvovel.cameraplus.ui.gallery.MediaViewerViewModel;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuHorizontalFragment;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuHorizontalViewModel;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuSheetFragment;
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
import com.pelvovel.cameraplus.ui.search.SearchViewModel;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.ActivityVideoPlayer;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.checkinmenu.AudioTagCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.BottomCheckinMenuViewModel;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.checkinmenu.ThumbnailGalleryViewModel;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.common.ProgressModalFragment;
import com.pelvovel.goldcamera.common.ProgressModalViewModel;
import com.pelvovel.goldcamera.fft.FreeFormTextMenu;
import com.pelvovel.goldcamera.gif.GifPickerFragment;
import com.pelvovel.goldcamera.gif.GifPickerViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.MoreSharer;
import com.pelvovel.goldcamera.share.ShareResult;
import com.pelvovel.goldcamera.timetravel.TimeTravelCheckinMenu;
import com.pelvovel.goldcamera.timetravel.TimeTravelNearbyCheckinMenu;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.GifToVideoUtil;
import com.pelvovel.goldcamera.watermark.WatermarkMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class GalleryActivity extends AbstractAppPauseActivity {
  /**
   * Public DCIM root. Together with DIRECTORY it names the folder that processAndSavePhoto writes
   * into directly on releases older than Android 10 (Q).
   */
  public static final String DCIM =
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
  public static final String DIRECTORY = DCIM + "/Camera";

  /**
   * Album picked in the library screen. While it is null, filterByAlbum keeps every item; once
   * set, only items whose bucket equals it remain.
   */
  private String albumName;
  /**
   * Unfiltered list from the last repository emission. onActivityResult re-filters it when a new
   * album comes back, without waiting for another emission.
   */
  private List<MediaItem> allMediaItems;
  /**
   * Album-filtered list last produced by filterByAlbum. Both delete paths scan it, comparing by
   * identity with selectedMediaItem, to find the neighbour that becomes selected.
   */
  private List<MediaItem> mediaItems;
  /**
   * Item on screen. Time-travel callbacks and the delete paths compare it by identity, which is
   * why onMediaItemsLoaded swaps in the fresh instance after every reload.
   */
  private MediaItem selectedMediaItem;
  private MediaItemInfo selectedMediaItemInfo;
  /**
   * True while the edit top and bottom fragments are shown. onShareRequested checks it to decide
   * whether the overlay must be rendered into a new photo before sharing.
   */
  private boolean editing;
  /**
   * Loading timers watched by the two AlertMonitors built in onCreate. The time-travel one is
   * started with a 12000 ms limit in loadTimeTravelForItem; the checkin one is restarted by an
   * alert retry.
   */
  private LoadingStatus timeTravelLoadingStatus;
  private LoadingStatus checkinLoadingStatus;
  /**
   * The two menu sets that onTimeTravelModeChanged swaps into both menu view models. They share
   * the same free-form text, audio tag and search menu instances, so those keep their state across
   * a mode switch.
   */
  private List<CheckinMenu> timeTravelCheckinMenus;
  private List<CheckinMenu> checkinMenus;
  private GifPickerFragment gifPickerFragment;
  private AudioTagFragment audioTagFragment;
  private ImageButton ribbonToggleButton;
  private View ribbonContainer;
  private View progressContainer;
  private View touchBlocker;
  private View menuHorizontalContainer;
  private View overlayContainer;
  /**
   * Time-travel requests keyed by media id, at most 16. Adding a 17th drops the least recently
   * used one, so returning to that item later starts a new request.
   */
  private LruCache<Long, TimeTravelRequest> timeTravelRequestCache;
  /**
   * Latest live checkin request. updateCheckinMenus applies a result only when it comes from this
   * request or while this request has not completed.
   */
  private CheckinRequest currentCheckinRequest;
  /**
   * Mirrors of the overlay and text layer LiveData, written by their observers. The executor-side
   * renders read these fields, and edit mode ends once both become null.
   */
  private Overlay currentOverlay;
  private TextLayer freeFormTextLayer;
  private ThumbnailGalleryViewModel thumbnailGalleryViewModel;
  private BottomCheckinMenuViewModel bottomCheckinMenuViewModel;
  private CheckinMenuSheetViewModel checkinMenuSheetViewModel;
  private CheckinMenuHorizontalViewModel checkinMenuHorizontalViewModel;
  private DateStampViewModel dateStampViewModel;
  private GalleryEditBottomViewModel galleryEditBottomViewModel;
  private AudioTagViewModel audioTagViewModel;
  private GifPickerViewModel gifPickerViewModel;
  private MediaViewerViewModel mediaViewerViewModel;
  private OverlayViewModel overlayViewModel;
  private ProgressModalViewModel progressModalViewModel;
  private ThumbnailRibbonViewModel thumbnailRibbonViewModel;
  /**
   * Single thread, so the reports, shares, watermarks and renders queued on it run one at a time
   * in submission order.
   */
  private Executor executor;
  private EventReporter eventReporter;
  private AudioTagRepository audioTagRepository;
  /**
   * Tap count and time of the previous tap for the log-sending gesture in handleDebugTap.
   * lastTapTime starts at 0, so the first tap always starts a new count.
   */
  private int tapCount;
  private long lastTapTime;
  /**
   * Follows the sheet's time-travel mode. While true, each page change also hides the ribbon
   * toggle button.
   */
  private boolean timeTravelEnabled;

  /**
   * Each time the window regains focus, for example after a dialog or chooser closes, immersive
   * mode is applied again.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemUi();
    }
  }

  /**
   * Captures the audio tag fragment when the fragment manager attaches it, whether it was just
   * added in onCreate or restored after recreation. The recording start and stop paths do nothing
   * while this reference is null.
   */
  @Override
  public void onAttachFragment(@NonNull Fragment fragment) {
    if (fragment instanceof AudioTagFragment) {
      audioTagFragment = (AudioTagFragment) fragment;
    }
  }

  /**
   * Builds both menu lists, looks up the view models and wires every observer and listener, then
   * adds the fragments. Keyed view models use the same strings as the menus ("TTGlobal",
   * "TTAroundMe", "Global", "AroundMe", "Search"), which ties each menu to its thumbnail or
   * bottom-menu model. Fragments are added only when there is no saved state; after recreation the
   * fragment manager restores them and onAttachFragment picks up the audio tag fragment again.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    timeTravelRequestCache = new LruCache<>(16);
    executor = Executors.newSingleThreadExecutor();

    TimeTravelCheckinMenu timeTravelGlobalCheckinMenu =
        new TimeTravelCheckinMenu(this, "TTGlobal");
    TimeTravelNearbyCheckinMenu timeTravelAroundMeCheckinMenu =
        new TimeTravelNearbyCheckinMenu(this, "TTAroundMe");
    AudioTagCheckinMenu audioTagCheckinMenu = new AudioTagCheckinMenu(this);
    SearchCheckinMenu searchCheckinMenu = new SearchCheckinMenu(this, "Search", false);
    FreeFormTextMenu freeFormTextMenu = new FreeFormTextMenu(this);
    // Time-travel menu order: free-form text, global, around me, audio tag, search.
    timeTravelCheckinMenus = new ArrayList<>();
    timeTravelCheckinMenus.add(freeFormTextMenu);
    timeTravelCheckinMenus.add(timeTravelGlobalCheckinMenu);
    timeTravelCheckinMenus.add(timeTravelAroundMeCheckinMenu);
    timeTravelCheckinMenus.add(audioTagCheckinMenu);
    timeTravelCheckinMenus.add(searchCheckinMenu);

    timeTravelLoadingStatus = new LoadingStatus();
    audioTagRepository = CameraPlusUI.getPlatform().getAudioTagRepository();
    eventReporter = CameraPlusUI.getPlatform().getEventReporter();

    GalleryGlobalCheckinMenu globalCheckinMenu =
        new GalleryGlobalCheckinMenu(this, "Global");
    GalleryAroundMeCheckinMenu aroundMeCheckinMenu =
        new GalleryAroundMeCheckinMenu(this, "AroundMe");
    // The live-checkin set keeps the same order as the time-travel set, with the gallery global
    // and around-me menus in the second and third slots.
    checkinMenus = new ArrayList<>();
    checkinMenus.add(freeFormTextMenu);
    checkinMenus.add(globalCheckinMenu);
    checkinMenus.add(aroundMeCheckinMenu);
    checkinMenus.add(audioTagCheckinMenu);
    checkinMenus.add(searchCheckinMenu);
    checkinLoadingStatus = new LoadingStatus();

    ribbonToggleButton = findViewById(R.id.toggleRibbonButton);
    ribbonContainer = findViewById(R.id.thumbnailRibbonFragmentContainer);
    menuHorizontalContainer = findViewById(R.id.checkinMenuHorizontalContainer);
    View audioTagContainer = findViewById(R.id.audioTagFragmentContainer);
    progressContainer = findViewById(R.id.progressFragmentContainer);
    touchBlocker = findViewById(R.id.touchBlocker);
    View topContainer = findViewById(R.id.topContainer);
    overlayContainer = findViewById(R.id.overlayContainer);

    ViewModelProvider viewModelProvider = new ViewModelProvider(this);

    GalleryPreviewBottomViewModel previewBottomViewModel =
        viewModelProvider.get(GalleryPreviewBottomViewModel.class);
    checkinMenuSheetViewModel = viewModelProvider.get(CheckinMenuSheetViewModel.class);
    mediaViewerViewModel = viewModelProvider.get(MediaViewerViewModel.class);
    thumbnailRibbonViewModel = viewModelProvider.get(ThumbnailRibbonViewModel.class);
    overlayViewModel = viewModelProvider.get(OverlayViewModel.class);

    GalleryPreviewTopViewModel previewTopViewModel =
        viewModelProvider.get(GalleryPreviewTopViewModel.class);
    GalleryEditTopViewModel editTopViewModel =
        viewModelProvider.get(GalleryEditTopViewModel.class);
    dateStampViewModel = viewModelProvider.get(DateStampViewModel.class);
    galleryEditBottomViewModel =
        viewModelProvider.get(GalleryEditBottomViewModel.class);

    // The "TTGlobal" gallery model and the "TTAroundMe" bottom-menu model are stored in fields
    // because bindAlertBox, onFrameSheetChanged, onNearbyFrameSheetChanged and
    // loadTimeTravelForItem update them. The "Global" and "AroundMe" counterparts stay local and
    // are captured by lambdas.
    thumbnailGalleryViewModel =
        viewModelProvider.get(ThumbnailGalleryViewModel.generateKey("TTGlobal"),
            ThumbnailGalleryViewModel.class);
    ThumbnailMenuViewModel ttGlobalThumbnailMenuViewModel =
        viewModelProvider.get(ThumbnailMenuViewModel.generateKey("TTGlobal"),
            ThumbnailMenuViewModel.class);
    bottomCheckinMenuViewModel =
        viewModelProvider.get(BottomCheckinMenuViewModel.generateKey("TTAroundMe"),
            BottomCheckinMenuViewModel.class);
    checkinMenuHorizontalViewModel =
        viewModelProvider.get(CheckinMenuHorizontalViewModel.class);
    audioTagViewModel =
        viewModelProvider.get(AudioTagViewModel.class);
    progressModalViewModel =
        viewModelProvider.get(ProgressModalViewModel.class);

    ThumbnailMenuViewModel searchThumbnailMenuViewModel =
        viewModelProvider.get(ThumbnailMenuViewModel.generateKey("Search"),
            ThumbnailMenuViewModel.class);
    SearchViewModel searchViewModel =
        viewModelProvider.get(SearchViewModel.generateKey("Search"),
            SearchViewModel.class);
    // Header-seen listeners report a filter category only when the sheet is visible and this exact
    // menu is selected; see reportTimeTravelHeaderSeen and its siblings.
    ttGlobalThumbnailMenuViewModel
        .setHeaderVisibleListener(item -> reportTimeTravelHeaderSeen(timeTravelGlobalCheckinMenu,
            item));
    searchThumbnailMenuViewModel
        .setHeaderVisibleListener(item -> reportSearchHeaderSeen(searchCheckinMenu, item));

    gifPickerViewModel = viewModelProvider.get(GifPickerViewModel.class);
    ThumbnailGalleryViewModel globalThumbnailGalleryViewModel =
        viewModelProvider.get(ThumbnailGalleryViewModel.generateKey("Global"),
            ThumbnailGalleryViewModel.class);
    ThumbnailMenuViewModel globalThumbnailMenuViewModel =
        viewModelProvider.get(ThumbnailMenuViewModel.generateKey("Global"),
            ThumbnailMenuViewModel.class);
    BottomCheckinMenuViewModel aroundMeBottomCheckinMenuViewModel =
        viewModelProvider.get(BottomCheckinMenuViewModel.generateKey("AroundMe"),
            BottomCheckinMenuViewModel.class);

    globalThumbnailMenuViewModel
        .setHeaderVisibleListener(item -> reportGlobalHeaderSeen(globalCheckinMenu, item));

    checkinMenuSheetViewModel
        .isMenuVisible()
        .observe(this, visible -> onMenuVisibilityChanged(
            globalCheckinMenu,
            globalThumbnailMenuViewModel,
            timeTravelGlobalCheckinMenu,
            ttGlobalThumbnailMenuViewModel,
            searchCheckinMenu,
            searchThumbnailMenuViewModel,
            visible));

    // The sheet starts in DISABLED mode. Once the activity starts, the mode observer below loads
    // checkinMenus into both menu models and hides the ribbon toggle.
    checkinMenuSheetViewModel.setTimeTravelMode(CheckinMenuSheetViewModel.TimeTravelMode.DISABLED);

    checkinMenuSheetViewModel
        .getTimeTravelMode()
        .observe(this, this::onTimeTravelModeChanged);

    overlayViewModel.getOverlay().observe(this, this::onOverlayChanged);

    overlayViewModel.getFreeFormTextLayerLiveData().observe(this, this::onTextLayerChanged);

    overlayViewModel.getShowFreeFormTextUI().observe(this, this::onFreeFormTextUIModeChanged);

    // Time-travel frame sheets feed the "TTGlobal" gallery and "TTAroundMe" bottom menu, while
    // live-checkin sheets feed the "Global" gallery and "AroundMe" bottom menu.
    timeTravelGlobalCheckinMenu
        .getFrameSheetLiveData()
        .observe(this, this::onFrameSheetChanged);

    timeTravelAroundMeCheckinMenu
        .getFrameSheetLiveData()
        .observe(this, frameSheet -> onNearbyFrameSheetChanged(timeTravelAroundMeCheckinMenu,
            frameSheet));

    globalCheckinMenu
        .getFrameSheetLiveData()
        .observe(this, globalThumbnailGalleryViewModel::setFrameSheet);

    aroundMeCheckinMenu
        .getFrameSheetLiveData()
        .observe(this, frameSheet -> aroundMeBottomCheckinMenuViewModel
            .updateCheckin(aroundMeCheckinMenu, false));

    ribbonToggleButton.setOnClickListener(v -> onToggleRibbonClicked(v));

    // Each repository emission passes through setAllMediaItems, which stores the full list and
    // returns the album-filtered list that onMediaItemsLoaded receives.
    LiveData<List<MediaItem>> liveMediaItems =
        Transformations.map(CameraPlusUI.getMediaRepository().loadMedia(this),
            this::setAllMediaItems);
    liveMediaItems.observe(this, this::onMediaItemsLoaded);

    // Taps in the horizontal menu strip: the audio tag and free-form text menus act at once, every
    // other menu opens the sheet; see onCheckinMenuSelected.
    checkinMenuHorizontalViewModel
        .setCheckinMenuListener(checkinMenu -> onCheckinMenuSelected(audioTagCheckinMenu,
            freeFormTextMenu, checkinMenu));

    // Hook up listeners
    previewTopViewModel.setClickListener(this::onPreviewTopButton);
    editTopViewModel.setClickListener(this::onEditTopButton);
    dateStampViewModel.getVisible().observe(this, this::onDateStampVisibleChanged);
    previewBottomViewModel.setClickListener(this::onPreviewBottomButton);
    galleryEditBottomViewModel.setShareClickListener(this::onShareClicked);
    galleryEditBottomViewModel
        .getDateStampEnabled()
        .observe(this, this::onDateStampEnabledChanged);
    galleryEditBottomViewModel
        .getDateStampAvailable()
        .observe(this, this::onDateStampAvailableChanged);
    checkinMenuSheetViewModel
        .getSelectedCheckinMenu()
        .observe(this, this::onCheckinMenuChanged);
    ttGlobalThumbnailMenuViewModel
        .getSelectedThumbnail()
        .observe(this, this::onThumbnailSelected);
    globalThumbnailMenuViewModel
        .getSelectedThumbnail()
        .observe(this, this::onGlobalThumbnailSelected);
    bottomCheckinMenuViewModel
        .getSelectedCell()
        .observe(this, this::onCheckinCellSelected);
    aroundMeBottomCheckinMenuViewModel
        .getSelectedCell()
        .observe(this, this::onAroundMeCellSelected);
    searchThumbnailMenuViewModel
        .getSelectedThumbnail()
        .observe(this, this::onAroundMeThumbnailSelected);
    searchViewModel.setFocusListener(this::onSearchFocusChanged);
    thumbnailRibbonViewModel
        .getSelectedItem()
        .observe(this, this::onRibbonItemSelected);
    thumbnailRibbonViewModel.setBackClickListener(this::onRibbonBackClicked);
    // The audio tag container and preview bottom model are captured here for
    // onSelectedMediaChanged, which runs on every page change.
    mediaViewerViewModel
        .getSelectedMediaItemInfo()
        .observe(this, info -> onSelectedMediaChanged(audioTagContainer, previewBottomViewModel,
            info));

    CameraPlusPlatform platform = CameraPlusUI.getPlatform();
    final CheckinController checkinController = platform.getCheckinController();
    GoldCamera goldCamera = GoldCamera.getInstance();
    // Every location fix asks the checkin controller for a live checkin; applyLocationCheckin
    // ignores a request it already observes.
    goldCamera.getLocation().observe(this, location -> applyLocationCheckin(checkinController,
        aroundMeBottomCheckinMenuViewModel,
        location));

    // On a new activity this field is always null here, so the first live checkin is requested
    // with an empty GeoLocation before any location fix arrives.
    if (currentCheckinRequest == null) {
      CheckinRequest request = checkinController.updateCheckin(new GeoLocation());
      currentCheckinRequest = request;
      request
          .getCheckin()
          .observe(this, checkin -> onInitialCheckin(request, checkin));
    }

    // Update prompts are observed only while the app state reports that it has not yet been
    // launched.
    if (!GoldCamera.getInstance().getAppState().isLaunched()) {
      platform.getUpdateViewModel().observe(this, this::onUpdateEvent);
    }

    // Alerts
    AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
    AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);
    LocationStatus locationStatus =
        new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
    AlertTapHandler alertTapHandler =
        new AlertTapHandler(this, permissionRequester, permissionChecker,
            GoldCamera.getInstance().getLocation(), this::disableTimeTravel);

    // The two alert monitors share the location status and network status but watch different
    // loading timers, so time-travel alerts and live-checkin alerts come and go independently.
    AlertMonitor timeTravelAlertMonitor = new AlertMonitor(locationStatus,
        platform.getNetworkStatus(), timeTravelLoadingStatus.getLoadingState());
    AlertBoxController timeTravelAlertBoxController =
        new AlertBoxController(this, timeTravelAlertMonitor);
    LiveData<AlertBox> timeTravelAlertBox =
        timeTravelAlertBoxController.getAlertBox();
    // Time-travel alerts go to the field models ("TTAroundMe" bottom menu, "TTGlobal" gallery);
    // the live-checkin alerts below go to the "AroundMe" and "Global" models.
    timeTravelAlertBox.observe(this, alertBox -> bindAlertBox(alertTapHandler,
        ttGlobalThumbnailMenuViewModel, alertBox));

    AlertMonitor checkinAlertMonitor = new AlertMonitor(locationStatus,
        platform.getNetworkStatus(), checkinLoadingStatus.getLoadingState());
    AlertBoxController checkinAlertBoxController =
        new AlertBoxController(this, checkinAlertMonitor);
    LiveData<AlertBox> alertBox = checkinAlertBoxController.getAlertBox();
    alertBox.observe(this, box -> bindCheckinAlertBox(checkinController, alertTapHandler,
        aroundMeBottomCheckinMenuViewModel, globalThumbnailGalleryViewModel, box));

    final ImageButton stopRecordButton = findViewById(R.id.stopRecordButton);
    // This local shadows the field of the same name and refers to the bottom fragment container.
    // onAudioTagStateChanged receives it as a parameter and hides it together with the field's
    // view during recording.
    final View menuHorizontalContainer = findViewById(R.id.bottomContainer);
    audioTagViewModel.getState().observe(this,
        state -> onAudioTagStateChanged(stopRecordButton, menuHorizontalContainer,
            audioTagContainer,
            topContainer,
            state));

    audioTagViewModel.setItemUpdateListener(mediaItems -> updateAudioTagButtonVisibility(
        audioTagContainer, mediaItems));

    stopRecordButton.setOnClickListener(view -> stopAudioTagRecording(stopRecordButton, view));

    mediaViewerViewModel.setPlayButtonListener(this::openVideoPlayer);

    View sendLogsButton = findViewById(R.id.sendLogsButton);
    sendLogsButton.setOnClickListener(this::onSendLogsClicked);

    gifPickerViewModel.setCallback(this::onGifPickerButton);

    if (savedInstanceState == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.topContainer, new GalleryPreviewTopFragment())
          .add(R.id.mediaViewerContainer, new MediaViewerFragment())
          .add(R.id.bottomContainer, new GalleryPreviewBottomFragment())
          .add(R.id.checkinSheetContainer, new CheckinMenuSheetFragment())
          .add(R.id.thumbnailRibbonFragmentContainer, new ThumbnailRibbonFragment())
          .add(R.id.overlayContainer, new OverlayFragment())
          .add(R.id.checkinMenuHorizontalContainer, new CheckinMenuHorizontalFragment())
          .add(R.id.audioTagFragmentContainer, new AudioTagFragment())
          .add(R.id.dateStampContainer, new DateStampFragment())
          .add(R.id.progressFragmentContainer, new ProgressModalFragment())
          .commit();
    }
  }

  /**
   * Request 0 comes from the library button: the returned album narrows the list and the returned
   * media id picks the page. When the id is missing (default -1) or not in the filtered list, the
   * viewer opens at index 0 and selectedMediaItem keeps its old value. Request 99 repeats the
   * neighbour search of confirmDelete before deleting.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == 0) {
      if (resultCode == RESULT_OK && intent != null) {
        albumName = intent.getStringExtra("AlbumNameKey");
        long mediaId = intent.getLongExtra("MediaIdKey", -1);

        // filterByAlbum also replaces the mediaItems field. If no repository list has arrived yet,
        // allMediaItems is null and the result is an empty list.
        List<MediaItem> mediaItems = filterByAlbum(allMediaItems);
        int selectedIndex = 0;
        for (int i = 0; i < mediaItems.size(); i++) {
          if (mediaItems.get(i).getId() == mediaId) {
            selectedMediaItem = mediaItems.get(i);
            selectedIndex = i;
            break;
          }
        }

        mediaViewerViewModel.setMediaItems(mediaItems, selectedIndex);
      }
    } else if (requestCode == 99) {
      if (resultCode == RESULT_OK) {
        Timber.d("Delete request granted");

        // The neighbour is the item just before the selected one. With [A, B, C] and C selected
        // the loop stops at index 2 and picks B; with A selected the loop, which starts at index
        // 1, never matches and the neighbour stays null.
        MediaItem nextMediaItem = null;
        if (mediaItems != null && mediaItems.size() > 1) {
          for (int i = 1; i < mediaItems.size(); i++) {
            if (mediaItems.get(i) == selectedMediaItem) {
              nextMediaItem = mediaItems.get(i - 1);
              break;
            }
          }
        }

        deleteMedia(nextMediaItem, selectedMediaItem);
      } else {
        Timber.d("Delete request denied");
      }
    }
  }

  /**
   * Restores the analytics screen name on return: the selected menu's category in lower case while
   * the sheet is open, "Gallery" otherwise.
   */
  @Override
  protected void onResume() {
    super.onResume();

    String screenName = "Gallery";
    if (checkinMenuSheetViewModel.isMenuVisible().getValue()) {
      screenName = checkinMenuSheetViewModel
          .getSelectedCheckinMenu()
          .getValue()
          .getCategoryType()
          .toString()
          .toLowerCase();
    }

    eventReporter.changeScreen("GalleryActivity", screenName);
  }

  /**
   * A recording still in progress is stopped when the activity leaves the foreground. The null
   * callback means no saved-toast is shown for it.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (audioTagFragment != null &&
        audioTagViewModel.getState().getValue() == AudioTagViewModel.State.RECORDING) {
      audioTagFragment.stopRecordingAudioTag(null);
    }
  }

  /**
   * A touch-down in the band between the top of the overlay container and the top of the visible
   * ribbon starts hiding the ribbon. The event is still dispatched normally afterwards, so the
   * touched view receives it too.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN &&
        ribbonContainer.getVisibility() == View.VISIBLE && event.getY() > overlayContainer.getY()
        && event.getY() < ribbonContainer.getY()) {
      hideRibbonAnimated();
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * Reports the current screen and the visible filter categories of the selected menu when the
   * checkin menu sheet is shown, or the gallery screen when it is hidden.
   *
   * @param visible true if the checkin menu sheet is visible.
   */
  private void
  updateMenuVisibility(GalleryGlobalCheckinMenu globalCheckinMenu,
                       ThumbnailMenuViewModel globalThumbnailMenuModel,
                       TimeTravelCheckinMenu timeTravelGlobalCheckinMenu,
                       ThumbnailMenuViewModel timeTravelThumbnailModel,
                       SearchCheckinMenu searchCheckinMenu,
                       ThumbnailMenuViewModel searchThumbnailModel,
                       Boolean visible) {
    // The visibility value is a Boolean that may be null; null is handled like false and reports
    // the "Gallery" screen.
    if (visible != null && visible) {
      CheckinMenu selectedMenu = checkinMenuSheetViewModel
          .getSelectedCheckinMenu()
          .getValue();
      String screenName = selectedMenu.getCategoryType().toString().toLowerCase();
      eventReporter.changeScreen("GalleryActivity", screenName);

      List<ThumbnailMenuItem> items = null;
      // Menus are matched by identity. Only the gallery global, time-travel global and search
      // menus have thumbnail headers, so for any other selected menu only the screen change is
      // reported.
      if (selectedMenu == globalCheckinMenu) {
        items = globalThumbnailMenuModel.getVisibleHeaderItems();
      } else if (selectedMenu == timeTravelGlobalCheckinMenu) {
        items = timeTravelThumbnailModel.getVisibleHeaderItems();
      } else if (selectedMenu == searchCheckinMenu) {
        items = searchThumbnailModel.getVisibleHeaderItems();
      }

      if (items != null) {
        for (ThumbnailMenuItem menuItem : items) {
          eventReporter.reportSdkEvent(new FilterCategorySeenEvent(menuItem.getFrameGroup()));
        }
      }
    } else {
      eventReporter.changeScreen("GalleryActivity", "Gallery");
    }
  }

  /**
   * Applies a time-travel alert. A non-null box gets a tap handler; then the same box, or null
   * which clears any alert, is pushed to the thumbnail menu and to the "TTAroundMe" bottom-menu
   * and "TTGlobal" gallery models held in fields.
   */
  private void bindAlertBox(AlertTapHandler alertTapHandler,
                            ThumbnailMenuViewModel thumbnailMenuViewModel, AlertBox alertBox) {
    if (alertBox != null) {
      alertBox.setOnTapListener(alertType -> handleAlertTap(alertTapHandler,
          alertType));
    }

    // The thumbnail menu shows its loading spinner only for FilterLoading and
    // PoorInternetConnection; any other alert, or no alert, turns it off.
    boolean loading = false;
    if (alertBox != null) {
      AlertType alertType = alertBox.getAlertType();
      if (alertType == AlertType.FilterLoading
          || alertType == AlertType.PoorInternetConnection) {
        loading = true;
      }
    }

    thumbnailMenuViewModel.setShowLoadingIndicator(loading);
    bottomCheckinMenuViewModel.setAlert(alertBox);
    thumbnailGalleryViewModel.setAlert(alertBox);
  }

  /**
   * A PoorInternetConnection tap reruns time travel for the item selected at tap time; every other
   * alert type goes to the shared AlertTapHandler.
   */
  private void handleAlertTap(AlertTapHandler alertTapHandler, AlertType alertType) {
    if (alertType == AlertType.PoorInternetConnection) {
      Timber.d("Retrying checkin");

      loadTimeTravelForItem(selectedMediaItem);
    } else {
      alertTapHandler.handleAlert(alertType);
    }
  }

  /**
   * Listener for the audio-tag MP4 built in shareOrConvert, following mergeAudioTagIntoVideo's
   * convention: below 0 means failure, so the image is shared without sound; 1 or more means the
   * MP4 in file is complete; values in between move the progress bar. The listener runs on the
   * encoder's thread, so both share steps are posted to the UI thread.
   */
  private void onVideoProgress(File file,
                               MediaItem mediaItem,
                               String photoPath,
                               String outputPath,
                               Float percent) {
    if (percent == null) {
      return;
    }

    if (percent < 0) {
      runOnUiThread(() -> shareAndHide(mediaItem, photoPath, outputPath));
    } else if (percent >= 1) {
      runOnUiThread(() -> onExportedPhoto(file, mediaItem));
    } else {
      progressModalViewModel.setProgress(percent);
    }
  }

  /**
   * The picker is dismissed first, allowing state loss so the dismissal does not fail if the
   * activity's state was already saved.
   */
  private void onGifPickerButton(GifPickerViewModel.Button button) {
    if (gifPickerFragment != null) {
      gifPickerFragment.dismissAllowingStateLoss();
      gifPickerFragment = null;
    }

    // The GIF button shares the file as it is; the other button converts it to an MP4 first.
    if (button == GifPickerViewModel.Button.GIF) {
      shareMediaItemAsync(gifPickerViewModel.getMediaItem(), null, null, false);
    } else {
      convertGifToVideo(gifPickerViewModel.getMediaItem());
    }
  }

  /**
   * Same percent convention as onVideoProgress. On success the MediaData lookup runs on the
   * encoder's thread before the share is posted to the UI thread.
   */
  private void onGifConversionProgress(MediaItem mediaItem, File videoFile, Float percent) {
    if (percent == null) {
      return;
    }

    if (percent < 0) {
      runOnUiThread(() -> onVideoConversionFailed(mediaItem));
    } else if (percent >= 1) {
      // If the repository has no row for this item, one is created with an empty filter list, so
      // the share always carries a MediaData.
      MediaData mediaData = CameraPlusUI.getPlatform().getMediaRepository().getMediaEntity(
          mediaItem.getId());

      // Create one on the fly.
      if (mediaData == null) {
        mediaData = CameraPlusUI.getPlatform().getMediaRepository()
            .addNewMedia(mediaItem.getId(), new ArrayList<>());
      }

      final MediaData finalMediaData = mediaData;
      runOnUiThread(() -> shareVideoFile(videoFile, finalMediaData, mediaItem));
    } else {
      progressModalViewModel.setProgress(percent);
    }
  }

  /**
   * Fallback after a failed conversion: the GIF itself is shared and the progress sheet slides
   * away.
   */
  private void onVideoConversionFailed(MediaItem mediaItem) {
    shareMediaItemAsync(mediaItem, null, null, false);
    hideProgressViewAnimated();
  }

  /**
   * The MP4 goes into the temp folder under the app's files directory with a random 6-character
   * name. The progress sheet is reset to 0 and shown before the conversion is posted to the
   * encoder's handler.
   */
  private void convertGifToVideo(MediaItem mediaItem) {
    File gifFile = new File(mediaItem.getFileUri().getPath());
    File outputDir = new File(getFilesDir(), "temp");
    if (!outputDir.exists()) {
      outputDir.mkdirs();
    }

    File videoFile = new File(outputDir, String.format("%s.mp4",
        StringUtils.createRandomString(6)));

    progressModalViewModel.setProgress(0);
    progressModalViewModel.setText("Converting GIF to video");
    runOnUiThread(this::showTouchBlockerAndProgress);

    GoldCamera.getInstance()
        .getVideoEncoder()
        .getHandler()
        .post(() -> convertGifToVideoFile(mediaItem, videoFile, gifFile));
  }

  /**
   * A stored duration of 0 is replaced by the duration Movie decodes, in milliseconds. If decoding
   * fails, 0 is passed on to GifToVideoUtil.
   */
  private void convertGifToVideoFile(MediaItem mediaItem, File videoFile, File gifFile) {
    long duration = mediaItem.getDuration();
    if (duration == 0) {
      Movie mv = Movie.decodeFile(mediaItem.getFileUri().getPath());
      if (mv != null) {
        duration = mv.duration();
      }
    }

    GifToVideoUtil.convertToVideo(videoFile, gifFile, duration,
        percent -> onGifConversionProgress(mediaItem, videoFile, percent));
  }

  /**
   * The file is exposed through the app's FileProvider, whose authority is the package name plus
   * ".fileprovider", so the receiving app can read it. The progress sheet hides as soon as the
   * share starts.
   */
  private void shareVideoFile(File videoFile, MediaData mediaData, MediaItem mediaItem) {
    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
        videoFile);
    MoreSharer sharer = new MoreSharer();
    LiveData<ShareResult> shareResult =
        sharer.shareVideo(this, uri.toString(), mediaData, mediaItem.getEventMediaType());
    shareResult.observe(this, this::showMoreShareResult);

    hideProgressViewAnimated();
  }

  private void openPrivacyPolicy() {
    Intent intent = new Intent(this, ActivityPrivacyPolicy.class);
    startActivity(intent);
    overridePendingTransition(0, 0);
  }

  /**
   * Only VIDEO items open the player; the content URI goes in the "videoUri" extra. Null items and
   * other types are ignored.
   */
  private void openVideoPlayer(MediaItem mediaItem) {
    if (mediaItem != null && mediaItem.getMediaType() == MediaItem.Type.VIDEO) {
      Intent intent = new Intent(this, ActivityVideoPlayer.class);
      intent.putExtra("videoUri", mediaItem.getContentUri().toString());
      startActivity(intent);
    }
  }

  /**
   * Queued on the executor by the EDIT button so the repository lookup runs off the UI thread; it
   * reads selectedMediaItem when it runs.
   */
  private void reportEditEvent() {
    MediaData mediaData = CameraPlusUI.getPlatform().getMediaRepository()
        .getMediaEntity(selectedMediaItem.getId());
    eventReporter.reportSdkEvent(
        new EditMediaEvent(selectedMediaItem.getEventMediaType(), mediaData));
  }

  private void reportDeleteEvent(MediaItem mediaItem) {
    MediaData mediaData = CameraPlusUI.getPlatform().getMediaRepository()
        .getMediaEntity(mediaItem.getId());
    eventReporter.reportSdkEvent(new DeleteMediaEvent(mediaItem.getEventMediaType(), mediaData));
  }

  /**
   * LIBRARY uses request code 0, which onActivityResult answers by applying the returned album and
   * media id.
   */
  private void onPreviewTopButton(GalleryPreviewTopViewModel.Button button) {
    if (button == GalleryPreviewTopViewModel.Button.BACK) {
      finish();
    } else if (button == GalleryPreviewTopViewModel.Button.LIBRARY) {
      Intent galleryViewerIntent = new Intent(this, GalleryViewerActivity.class);
      eventReporter.changeScreen("GalleryActivity", "GalleryViewer");

      startActivityForResult(galleryViewerIntent, 0);
    } else if (button == GalleryPreviewTopViewModel.Button.INFO) {
      openPrivacyPolicy();
    }
  }

  /**
   * SHARE hides the ribbon and shares the current page; DELETE asks for confirmation first. DELETE
   * and EDIT do nothing while no item is selected.
   */
  private void onPreviewBottomButton(GalleryPreviewBottomViewModel.Button button) {
    if (button == GalleryPreviewBottomViewModel.Button.SHARE) {
      hideRibbonAnimated();
      onShareRequested(selectedMediaItemInfo);
    } else if (button == GalleryPreviewBottomViewModel.Button.DELETE) {
      if (selectedMediaItem != null) {
        promptDelete(selectedMediaItem);
      }
    } else if (button == GalleryPreviewBottomViewModel.Button.EDIT) {
      if (selectedMediaItem != null) {
        executor.execute(this::reportEditEvent);
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (selectedMediaItem.getMediaType() != MediaItem.Type.PHOTO &&
            selectedMediaItem.getMediaType() != MediaItem.Type.GIF) {
          intent.setDataAndType(selectedMediaItem.getContentUri(), "video/*");
        } else {
          intent.setDataAndType(selectedMediaItem.getContentUri(), "image/*");
        }

        if (intent.resolveActivity(getPackageManager()) != null) {
          startActivity(Intent.createChooser(intent, "Select Application to Edit"));
        } else {
          Toast.makeText(getApplicationContext(), "Your device does not have any application" +
              " which can perform edit", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * CANCEL clears the overlay, which through onOverlayChanged ends edit mode when no text layer
   * remains. SAVE clears the overlay selection and queues the render on the executor. Both hide
   * the ribbon.
   */
  private void onEditTopButton(GalleryEditTopViewModel.Button button) {
    if (button == GalleryEditTopViewModel.Button.CANCEL) {
      overlayViewModel.clearOverlay();
    } else if (button == GalleryEditTopViewModel.Button.SAVE) {
      overlayViewModel.clearSelection();
      executor.execute(this::saveEditedPhoto);
    }

    hideRibbonAnimated();
  }

  /**
   * Keeps the viewer on the same item across reloads by matching keys, and stores the fresh
   * instance so later identity checks match. With no selection or no match it opens at index 0; an
   * empty list leaves index 0 too.
   */
  private void onMediaItemsLoaded(List<MediaItem> mediaItems) {
    int index = 0;
    if (selectedMediaItem != null) {
      for (int i = 0; i < mediaItems.size(); ++i) {
        MediaItem mediaItem = mediaItems.get(i);
        if (selectedMediaItem.getKey().equals(mediaItem.getKey())) {
          index = i;
          selectedMediaItem = mediaItem;
          break;
        }
      }
    }

    mediaViewerViewModel.setMediaItems(mediaItems, index);
  }

  /**
   * A null ribbon item leaves edit mode unless a free-form text layer still exists.
   */
  private void onRibbonItemSelected(ThumbnailRibbonItem ribbonItem) {
    if (ribbonItem == null) {
      if (freeFormTextLayer != null) {
        return;
      }

      exitEditMode();
    } else {
      // Entering edit mode stops page scrolling and offers the date stamp only when the photo has
      // a creation date above 0. The overlay receives the frame in portrait together with the
      // current photo's landscape flag, then the edit fragments replace the preview ones.
      editing = true;
      overlayContainer.setVisibility(View.VISIBLE);
      mediaViewerViewModel.setScrollable(false);
      boolean landscapePhoto = false;
      if (selectedMediaItemInfo != null) {
        landscapePhoto = selectedMediaItemInfo.isLandscapePhoto();
        galleryEditBottomViewModel
            .setDateStampAvailable(selectedMediaItemInfo.getMediaItem().getDateCreated() > 0);
      } else {
        galleryEditBottomViewModel.setDateStampAvailable(false);
      }

      dateStampViewModel.setMediaItemInfo(selectedMediaItemInfo);
      overlayViewModel
          .setFrameItem(ribbonItem.getFrameItem(), ScreenOrientation.PORTRAIT, landscapePhoto);
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.topContainer, new GalleryEditTopFragment())
          .replace(R.id.bottomContainer, new GalleryEditBottomFragment())
          .commit();
    }
  }

  /**
   * Queues shareMediaItem on the executor so the media repository is read off the UI thread.
   */
  private void shareMediaItemAsync(MediaItem mediaItem, String uriPath, String filePath,
                                   boolean transcoded) {
    executor.execute(() -> shareMediaItem(mediaItem, uriPath, transcoded));
  }

  /**
   * Called after a render for sharing. Edit mode ends first, so when the new item is passed to
   * onShareRequested the editing flag is false and it takes the plain share path instead of
   * rendering again. A null result shares nothing.
   */
  private void onEditedPhotoReady(MediaItemInfo mediaItemInfo) {
    exitEditMode();
    if (mediaItemInfo != null) {
      onShareRequested(mediaItemInfo);
    }
  }

  /**
   * Called after a render for saving; only ends edit mode, also when the save failed and info is
   * null.
   */
  private void onEditedPhotoSaved(MediaItemInfo mediaItemInfo) {
    exitEditMode();
  }

  /**
   * The layout flags let content extend under the system bars, and IMMERSIVE_STICKY lets a swipe
   * reveal the bars briefly without leaving immersive mode.
   */
  private void hideSystemUi() {
    View decorView = getWindow().getDecorView();
    int flags =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    decorView.setSystemUiVisibility(flags);
  }

  private void toggleRibbon() {
    if (ribbonContainer.getVisibility() == View.VISIBLE) {
      hideRibbonAnimated();
    } else {
      showRibbon();
    }
  }

  /**
   * Used when building the audio MP4 failed: the image is shared without sound and the progress
   * sheet hides.
   */
  private void shareAndHide(MediaItem mediaItem, String photoPath, String outputPath) {
    shareMediaItemAsync(mediaItem, photoPath, outputPath, false);
    hideProgressViewAnimated();
  }

  /**
   * Does nothing if the sheet is already visible, so repeated calls do not restart the slide. The
   * touch blocker stops input; the sheet starts one full height below its place, becomes visible
   * when the animation starts, and slides up to 0.
   */
  private void showTouchBlockerAndProgress() {
    if (progressContainer.getVisibility() != View.VISIBLE) {
      touchBlocker.setVisibility(View.VISIBLE);
      progressContainer.setTranslationY(progressContainer.getHeight());
      progressContainer.animate()
          .withStartAction(this::showProgressView)
          .translationY(0);
    }
  }

  private void showProgressView() {
    progressContainer.setVisibility(View.VISIBLE);
    progressContainer.setTranslationY(progressContainer.getHeight());
  }

  /**
   * The touch blocker goes away at once, then the sheet slides down by its own height and becomes
   * INVISIBLE at the end. INVISIBLE keeps it laid out, so its height is still known for the next
   * slide-in.
   */
  private void hideProgressViewAnimated() {
    if (progressContainer.getVisibility() == View.VISIBLE) {
      touchBlocker.setVisibility(View.GONE);
      progressContainer.animate()
          .translationY(progressContainer.getHeight())
          .withEndAction(this::hideProgressView);
    }
  }

  private void hideProgressView() {
    progressContainer.setVisibility(View.INVISIBLE);
  }

  /**
   * getDataIfNotHandled hands out the payload only once, so a re-delivered event does not show the
   * update dialog again.
   */
  private void onUpdateEvent(Event event) {
    if (event != null) {
      UpdateViewModel update = (UpdateViewModel) event.getDataIfNotHandled();
      if (update != null) {
        QuickDialog.show(update.getDialogViewModel(this), this);
      }
    }
  }

  /**
   * Every new nearby frame sheet makes the "TTAroundMe" bottom menu refresh itself from the menu.
   */
  private void onNearbyFrameSheetChanged(
      TimeTravelNearbyCheckinMenu timeTravelAroundMeCheckinMenu,
      FrameSheet frameSheet) {
    bottomCheckinMenuViewModel.updateCheckin(timeTravelAroundMeCheckinMenu, false);
  }

  /**
   * Builds an MP4 from the image in videoFile (the photo file chosen in shareOrConvert) and the
   * item's audio recording. Progress goes to the listener: 0 at the start, up to 0.5 while the
   * still frame is repeated, above 0.5 while audio is copied, then 1 on success or -1 on failure.
   * A missing recording path also ends in -1, because success stays false.
   */
  private void mergeAudioTagIntoVideo(Listener<Float> progressListener,
                                      AudioTagEntity audioTagEntity,
                                      File videoFile,
                                      File outputFile) {
    FFmpegFrameGrabber imageGrabber = null;
    FFmpegFrameGrabber audioGrabber = null;
    FFmpegFrameRecorder recorder = null;
    boolean success = false;

    progressListener.onUpdate(0f);

    try {
      final String audioTagFilePath = audioTagRepository.getAudioTagFilePath(getContentResolver(),
          audioTagEntity);
      if (audioTagFilePath != null) {
        Timber.d("Merging audio tag with photo");

        // Both grabbers must be started before their image size, channel count and sample rate can
        // be read for the recorder.
        imageGrabber = new FFmpegFrameGrabber(videoFile);
        audioGrabber = new FFmpegFrameGrabber(new File(audioTagFilePath));
        imageGrabber.start();
        audioGrabber.start();

        recorder = new FFmpegFrameRecorder(outputFile, imageGrabber.getImageWidth(), imageGrabber
            .getImageHeight(), audioGrabber.getAudioChannels());

        // At 1 frame per second, the still image needs one video frame per second of audio.
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setFrameRate(1);
        recorder.setSampleRate(audioGrabber.getSampleRate());
        recorder.setVideoQuality(1);
        final long start = System.currentTimeMillis();
        recorder.start();

        int videoFrameCount = 0;
        Frame frame = imageGrabber.grabFrame();
        float lastProgress = 0f;

        // The length is in microseconds. frameCount rounds the seconds down and adds one: a
        // 4,500,000 microsecond recording gives 1 + 4 = 5 frames, which is 5 s of video at 1 fps.
        float totalDuration = audioGrabber.getLengthInTime();
        int frameCount = 1 + (int) (totalDuration / 1000000.0f * 1);

        // Write the frames
        while (videoFrameCount++ < frameCount) {
          // The loop's post-increment gives the body counts 1 through frameCount, and the one
          // frame grabbed before the loop is recorded each time.
          recorder.record(frame);

          // With 5 frames the first half reports 0.1, 0.2, 0.3, 0.4 and 0.5; a value is sent only
          // once it has risen at least 0.01 above the last reported one.
          float progress = (0.5f * videoFrameCount / frameCount);
          if (progress >= lastProgress + 0.01f) {
            progressListener.onUpdate(progress);
            lastProgress = progress;
          }
        }

        // Write the audio
        Frame audioFrame;
        // Each audio frame is recorded at its own timestamp, so the sound follows the recording's
        // timeline. Only values below 1 are reported here, leaving 1 as the success signal sent at
        // the end.
        while ((audioFrame = audioGrabber.grabFrame()) != null) {
          recorder.setTimestamp(audioFrame.timestamp);
          recorder.record(audioFrame);

          float progress = 0.5f + audioFrame.timestamp / totalDuration;
          if (progress >= lastProgress + 0.01f && progress < 1) {
            progressListener.onUpdate(progress);
            lastProgress = progress;
          }
        }

        recorder.stop();
        audioGrabber.stop();
        imageGrabber.stop();

        final long mergeMillis = System.currentTimeMillis() - start;
        Timber.d("Merging done in %d ms", mergeMillis);
        success = true;
      }
    } catch (FrameGrabber.Exception | FrameRecorder.Exception e) {
      Timber.e(e);
    } finally {
      // Each native object is released in its own try, so an exception from one release does not
      // skip the others.
      try {
        if (recorder != null) recorder.release();
      } catch (FrameRecorder.Exception e) {
        Timber.e(e);
      }
      try {
        if (audioGrabber != null) audioGrabber.release();
      } catch (FrameGrabber.Exception e) {
        Timber.e(e);
      }
      try {
        if (imageGrabber != null) imageGrabber.release();
      } catch (FrameGrabber.Exception e) {
        Timber.e(e);
      }
    }

    progressListener.onUpdate(success ? 1f : -1f);
  }

  /**
   * Save path, run on the executor: renders with the overlay and text layer fields and the date
   * stamp's current visibility, then onEditedPhotoSaved ends edit mode.
   */
  private void saveEditedPhoto() {
    processAndSavePhoto(currentOverlay,
        freeFormTextLayer,
        selectedMediaItemInfo,
        dateStampViewModel.getVisible().getValue(),
        this::onEditedPhotoSaved);
  }

  /**
   * Share path while editing, run on the executor: the overlay selection is cleared, the photo is
   * rendered, and onEditedPhotoReady shares the new item.
   */
  private void processEditedInfo(MediaItemInfo mediaItemInfo) {
    overlayViewModel.clearSelection();
    processAndSavePhoto(currentOverlay,
        freeFormTextLayer,
        mediaItemInfo,
        dateStampViewModel.getVisible().getValue(),
        this::onEditedPhotoReady);
  }

  /**
   * End step of hideRibbonAnimated. INVISIBLE keeps the ribbon laid out, so showRibbon can read
   * its height to start the slide; the chevron turns to point up.
   */
  private void hideRibbon() {
    ribbonContainer.setVisibility(View.INVISIBLE);
    ribbonToggleButton.setImageResource(
        com.pelvovel.cameraplus.ui.R.drawable.com_pelvovel_ui_ic_chevron_up_white_24dp);
  }

  /**
   * The message depends on whether the item is a photo or GIF versus anything else. Only the
   * "Delete" button reaches confirmDelete; cancelling or dismissing the dialog changes nothing.
   */
  private void promptDelete(MediaItem mediaItem) {
    Timber.d("Prompting delete");

    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    if (mediaItem.getMediaType() == MediaItem.Type.PHOTO ||
        mediaItem.getMediaType() == MediaItem.Type.GIF) {
      dialog.setTitle("").setMessage("Image will be deleted.");
    } else {
      dialog.setTitle("").setMessage("Video will be deleted.");
    }

    dialog.setPositiveButton("Delete", this::confirmDelete);
    dialog.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss());
    dialog.setCancelable(true);

    AlertDialog alertDialog = dialog.create();
    alertDialog.show();

  }

  /**
   * Five taps on the log button, each within 2000 ms of the previous one, request the log file.
   * Taps at 0, 500, 1200, 1900 and 2600 ms count 1 to 5 and fire on the fifth; any gap of 2000 ms
   * or more resets the count to 1. Quick taps after the fifth count 6, 7 and so on without firing
   * again until a reset.
   */
  private void handleDebugTap() {
    long currentTimeMillis = System.currentTimeMillis();
    if (currentTimeMillis - lastTapTime >= 2000) {
      tapCount = 1;
    } else {
      tapCount++;
      if (tapCount == 5) {
        GoldCamera.getInstance().getPlatform().getLogFile(this::sendLogs,
            GoldCamera.getInstance().getPlatform().getCheckinController().getCheckin().getValue());
      }
    }

    lastTapTime = currentTimeMillis;
  }

  /**
   * The log file is attached through the FileProvider with read permission, and the message/rfc822
   * type makes the chooser offer mail apps. Request code 1 matches neither branch in
   * onActivityResult. When no file exists, the toast is posted to the UI thread.
   */
  private void sendLogs(File logFile) {
    if (logFile != null) {
      Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
          logFile);
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
      sendIntent.putExtra(Intent.EXTRA_SUBJECT,
          getResources().getString(R.string.app_name) + " Logs");
      sendIntent.putExtra(Intent.EXTRA_TEXT, "open attachment to see logs");
      sendIntent.setType("message/rfc822");
      sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
      startActivityForResult(Intent.createChooser(sendIntent, "Choose an Email client :"), 1);
    } else {
      runOnUiThread(this::showNoLogsToast);
    }
  }

  private void showNoLogsToast() {
    Toast.makeText(this, "No logs available.", Toast.LENGTH_SHORT).show();
  }

  /**
   * The audio tag menu starts recording for the selected item only when the fragment is attached
   * and not already recording. Every menu other than audio tag and free-form text is selected in
   * the sheet, and the sheet opens.
   */
  private void onCheckinMenuSelected(AudioTagCheckinMenu audioTagCheckinMenu,
                                     FreeFormTextMenu freeFormTextMenu, CheckinMenu menu) {
    if (menu == audioTagCheckinMenu) {
      if (audioTagFragment != null &&
          audioTagViewModel.getState().getValue() != AudioTagViewModel.State.RECORDING) {
        if (selectedMediaItem != null) {
          audioTagFragment.startRecordingAudioTag(this, Collections.singletonList(selectedMediaItem), null);
        }
      }
    } else if (menu == freeFormTextMenu) {
      // Free-form text enters edit mode the same way as onRibbonItemSelected but without setting a
      // frame; when already editing, only the text UI reset below happens.
      if (!editing) {
        editing = true;
        overlayContainer.setVisibility(View.VISIBLE);
        mediaViewerViewModel.setScrollable(false);
        if (selectedMediaItemInfo != null) {
          galleryEditBottomViewModel.setDateStampAvailable(
              selectedMediaItemInfo.getMediaItem().getDateCreated() > 0);
        } else {
          galleryEditBottomViewModel.setDateStampAvailable(false);
        }

        dateStampViewModel.setMediaItemInfo(selectedMediaItemInfo);
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.topContainer, new GalleryEditTopFragment())
            .replace(R.id.bottomContainer, new GalleryEditBottomFragment())
            .commit();
      }

      // Posting the reset defers it to a later pass of the UI thread, after this pass's visibility
      // and fragment changes.
      overlayContainer.post(this::resetFreeFormTextUI);
    } else {
      checkinMenuSheetViewModel.selectCheckinMenu(menu);
      checkinMenuSheetViewModel.showMenu();
    }
  }

  /**
   * Like the two handlers below, reports a seen header only while the sheet is visible and this
   * menu is the selected one, so headers shown in a hidden menu are not counted.
   */
  private void reportSearchHeaderSeen(SearchCheckinMenu menu, ThumbnailMenuItem item) {
    if (checkinMenuSheetViewModel.isMenuVisible().getValue() &&
        checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue() == menu) {
      eventReporter.reportSdkEvent(new FilterCategorySeenEvent(item.getFrameGroup()));
    }
  }

  private void reportGlobalHeaderSeen(GalleryGlobalCheckinMenu menu, ThumbnailMenuItem item) {
    if (checkinMenuSheetViewModel.isMenuVisible().getValue() &&
        checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue() == menu) {
      eventReporter.reportSdkEvent(new FilterCategorySeenEvent(item.getFrameGroup()));
    }
  }

  private void reportTimeTravelHeaderSeen(TimeTravelCheckinMenu menu, ThumbnailMenuItem item) {
    if (checkinMenuSheetViewModel.isMenuVisible().getValue() &&
        checkinMenuSheetViewModel.getSelectedCheckinMenu().getValue() == menu) {
      eventReporter.reportSdkEvent(new FilterCategorySeenEvent(item.getFrameGroup()));
    }
  }

  /**
   * Runs on the executor. A missing MediaData row is created with no filter ids, and a null path
   * falls back to the item's content URI; the share itself starts on the UI thread.
   */
  private void shareMediaItem(MediaItem mediaItem,
                              String uriPath,
                              boolean transcoded) {
    MediaData mediaData = CameraPlusUI
        .getPlatform()
        .getMediaRepository()
        .getMediaEntity(mediaItem.getId());

    if (mediaData == null) {
      mediaData = CameraPlusUI.getPlatform().getMediaRepository()
          .addNewMedia(mediaItem.getId(), new ArrayList<>());
    }

    mediaItem.getContentUri().toString();
    if (mediaItem.getMediaType() == MediaItem.Type.VIDEO) {
      mediaItem.getFileUri().toString();
    }

    if (uriPath == null) {
      uriPath = mediaItem.getContentUri().toString();
    }

    final String finalUriPath = uriPath;
    final MediaData finalMediaData = mediaData;

    runOnUiThread(() -> shareMedia(mediaItem, transcoded, finalUriPath, finalMediaData));
  }

  /**
   * Photos and GIFs use the image share unless transcoded; transcoded items (the audio-tag MP4)
   * and every other media type use the video share. showShareResult displays the outcome.
   */
  private void shareMedia(MediaItem mediaItem, boolean transcoded, String finalUriPath,
                          MediaData finalMediaData) {
    MoreSharer sharer = new MoreSharer();

    LiveData<ShareResult> shareResult;
    if ((mediaItem.getMediaType() == MediaItem.Type.PHOTO ||
        mediaItem.getMediaType() == MediaItem.Type.GIF) && !transcoded) {
      shareResult =
          sharer.share(this, finalUriPath, finalMediaData, mediaItem.getEventMediaType());
    } else {
      shareResult =
          sharer.shareVideo(this, finalUriPath, finalMediaData, mediaItem.getEventMediaType());
    }

    shareResult.observe(this, this::showShareResult);
  }

  /**
   * Shows the result's dialog and toast, each only when the result carries one; a null result
   * shows nothing.
   */
  private void showMoreShareResult(ShareResult shareResult) {
    if (shareResult != null) {
      if (shareResult.getDialogViewModel() != null) {
        QuickDialog.show(shareResult.getDialogViewModel(), this);
      }

      if (shareResult.getToastViewModel() != null) {
        Toast
            .makeText(this, shareResult.getToastViewModel().getMessage(),
                shareResult.getToastViewModel().getDuration())
            .show();
      }
    }
  }

  private void showShareResult(ShareResult shareResult) {
    if (shareResult != null) {
      if (shareResult.getDialogViewModel() != null) {
        QuickDialog.show(shareResult.getDialogViewModel(), this);
      }

      if (shareResult.getToastViewModel() != null) {
        Toast
            .makeText(this, shareResult.getToastViewModel().getMessage(),
                shareResult.getToastViewModel().getDuration())
            .show();
      }
    }
  }

  /**
   * The toast appears only for a non-null path returned when recording stops.
   */
  private void showAudioTagSavedToast(String audioTagPath) {
    if (audioTagPath != null) {
      Toast.makeText(this,
          getResources().getString(R.string.com_pelvovel_ui_audio_tag_save),
          Toast.LENGTH_SHORT).show();
    }
  }

  private void onToggleRibbonClicked(View view) {
    toggleRibbon();
  }

  private void onShareRequested(MediaItemInfo mediaItemInfo) {
    // No info while the selected page is still loading: nothing to share yet.
    if (mediaItemInfo == null) {
      return;
    }
    // A GIF always goes to the picker, even while editing. Otherwise, in edit mode the photo is
    // rendered on the executor and shared through onEditedPhotoReady.
    if (mediaItemInfo.getMediaItem().getMediaType() == MediaItem.Type.GIF) {
      gifPickerViewModel.setMediaItem(mediaItemInfo.getMediaItem());
      gifPickerFragment = new GifPickerFragment();
      gifPickerFragment.show(getSupportFragmentManager(), GifPickerFragment.class.getName());
    } else if (editing) {
      executor.execute(() -> processEditedInfo(mediaItemInfo));
    } else {
      // Outside edit mode the watermark flag decides: off shares directly, on queues
      // addWatermarkAndShare on the executor, which may replace the image before sharing.
      if (!GoldCamera.getInstance().getAppState()
          .isShowWatermark()) {
        shareOrConvert(mediaItemInfo.getMediaItem(), null, null);
      } else {
        final MediaItem finalMediaItem = mediaItemInfo.getMediaItem();
        executor.execute(() -> addWatermarkAndShare(finalMediaItem, mediaItemInfo));
      }
    }
  }

  /**
   * Can run on the UI thread or the executor, which is why the progress display and the plain
   * share are posted with runOnUiThread. photoPath and outputPath travel with the job so a failed
   * merge can still share the prepared image.
   */
  private void shareOrConvert(MediaItem mediaItem, String photoPath, String outputPath) {
    // If the photo has an audio tag we need to merge it with audio tag.
    if (mediaItem.getAudioTagEntity() != null) {
      File file;
      if (outputPath == null) {
        file = new File(mediaItem.getFileUri().getPath());
      } else {
        file = new File(outputPath);
      }

      File outputDir = new File(getFilesDir().getPath() + "/temp");
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }

      File outputFile = new File(outputDir, String.format("%s.mp4",
          StringUtils.createRandomString(6)));

      progressModalViewModel.setProgress(0);
      progressModalViewModel.setText("Preparing audio tag photo");
      runOnUiThread(this::showTouchBlockerAndProgress);

      convertToVideo(outputFile,
          mediaItem.getAudioTagEntity(),
          file,
          f -> onVideoProgress(outputFile, mediaItem, photoPath, outputPath, f));
    } else {
      runOnUiThread(() -> shareNow(mediaItem, photoPath, outputPath));
    }
  }

  private void shareNow(MediaItem mediaItem, String photoPath, String outputPath) {
    shareMediaItemAsync(mediaItem, photoPath, outputPath, false);
  }

  /**
   * The MP4 gets a FileProvider URI and is shared with transcoded set, so shareMedia uses the
   * video share even though the item is a photo.
   */
  private void onExportedPhoto(File file, MediaItem mediaItem) {
    Uri uri = FileProvider
        .getUriForFile(this, getPackageName() + ".fileprovider", file);
    shareMediaItemAsync(mediaItem, uri.toString(), file.getPath(), true);
    hideProgressViewAnimated();
  }

  /**
   * Runs on the executor. Only PHOTO items whose MediaData lists at least one filter id get the
   * watermark; everything else is shared as it is.
   */
  private void addWatermarkAndShare(MediaItem mediaItem, MediaItemInfo mediaItemInfo) {
    MediaData mediaData = CameraPlusUI
        .getPlatform()
        .getMediaRepository()
        .getMediaEntity(mediaItem.getId());

    if (mediaData != null && mediaData.getFilterIds().size() > 0 &&
        mediaItemInfo.getMediaItem().getMediaType() == MediaItem.Type.PHOTO) {
      Bitmap bitmap = WatermarkMerger.addWatermark(mediaItem.getFileUri().toString(),
          getResources());

      File outputDir = new File(getFilesDir().getPath() + "/temp");
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      } else {
        // Every file already in the temp folder is deleted first, including earlier GIF
        // conversions and audio-tag MP4s kept there.
        for (File file : outputDir.listFiles()) {
          Timber.d(file.getPath());
          file.delete();
        }
      }
      File outputFile = new File(outputDir, String.format("%s.jpg",
          StringUtils.createRandomString(12)));
      try {
        FileOutputStream fos = new FileOutputStream(outputFile);
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
        if (!written) {
          throw new IOException("JPEG compression failed");
        }
        // The watermarked JPEG (random 12-character name, quality 100) becomes both the share URI
        // and, for items with an audio tag, the image used for the MP4.
        shareOrConvert(mediaItem,
            FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", outputFile).toString(),
            outputFile.getPath());
      } catch (IOException e) {
        Timber.e(e);
        // When writing the JPEG fails, nothing is shared; only the toast is posted to the UI
        // thread.
        runOnUiThread(() -> Toast.makeText(this, "Could not prepare the photo for sharing", Toast.LENGTH_SHORT).show());
      }
    } else {
      shareOrConvert(mediaItem, null, null);
    }
  }

  /**
   * The merge is posted to the video encoder's handler. GIF conversion posts to the same handler,
   * so the two jobs run one after the other on that handler's thread.
   */
  public void convertToVideo(File outputFile,
                             AudioTagEntity audioTagEntity,
                             File file,
                             Listener<Float>
                                 progressListener) {
    GoldCamera.getInstance()
        .getVideoEncoder()
        .getHandler()
        .post(() -> mergeAudioTagIntoVideo(progressListener, audioTagEntity, file, outputFile));
  }

  /**
   * Runs on every page change. The same info instance posted again returns at once; otherwise the
   * ribbon hides, the selection fields update, and the time-travel request, audio tag button and
   * menu strip are set up for the new page.
   */
  private void onSelectedMediaChanged(View audioTagContainer,
                                      GalleryPreviewBottomViewModel previewBottomViewModel,
                                      MediaItemInfo selectedMediaItemInfo) {
    if (this.selectedMediaItemInfo == selectedMediaItemInfo) {
      return;
    }

    hideRibbonAnimated();
    if (timeTravelEnabled) {
      ribbonToggleButton.setVisibility(View.GONE);
    }

    this.selectedMediaItemInfo = selectedMediaItemInfo;

    if (selectedMediaItemInfo == null) {
      selectedMediaItem = null;
    } else {
      selectedMediaItem = selectedMediaItemInfo.getMediaItem();
    }

    if (selectedMediaItemInfo == null) {
      checkinMenuSheetViewModel.setSpaceTimeLocation(null);
      audioTagContainer.setVisibility(View.GONE);
    } else {
      // A cached request that is still running or succeeded is reused, and applied at once when
      // complete.
      TimeTravelRequest request =
          timeTravelRequestCache.get(selectedMediaItemInfo.getMediaItem().getId());
      if (request != null && (!request.isComplete() || request.isSuccess())) {
        // Set event report params.
        eventReporter.setDefaultEventParameter(
            "time_travel_date", Long.toString(request.getDate().getTime()));

        if (request.isComplete()) {
          applyTimeTravelResult(request.getResult().getValue());
        }
      } else {
        // Without a cached request, or after a failed one, a fresh load starts 1000 ms later and
        // only if this info is still selected. Swiping through three pages within a second starts
        // a request only for the last one.
        ribbonToggleButton.postDelayed(() -> loadTimeTravelIfCurrent(selectedMediaItemInfo), 1000);
      }

      if (selectedMediaItemInfo.getMediaItem().getAudioTagEntity() == null) {
        audioTagContainer.setVisibility(View.GONE);
      } else {
        audioTagContainer.setVisibility(View.VISIBLE);
      }

      audioTagViewModel.setPhoto(selectedMediaItem);

      // The checkin menu strip appears only for photos; for any other type the strip, ribbon and
      // toggle are hidden.
      MediaItem.Type mediaType = selectedMediaItemInfo.getMediaItem().getMediaType();
      if (mediaType == MediaItem.Type.PHOTO) {
        menuHorizontalContainer.setVisibility(View.VISIBLE);
      } else {
        menuHorizontalContainer.setVisibility(View.GONE);
        hideRibbonAnimated();
        ribbonToggleButton.setVisibility(View.GONE);
      }

      previewBottomViewModel.setMediaType(mediaType);
    }
  }

  /**
   * When the search field loses focus, immersive mode is applied again.
   */
  private void onSearchFocusChanged(Boolean focus) {
    if (!focus) {
      hideSystemUi();
    }
  }

  /**
   * This handler and the next open the ribbon on the cell's frame group with no preselected frame,
   * close the sheet and report the group's frame sheet as seen.
   */
  private void onCheckinCellSelected(CheckinMenuCell cell) {
    if (cell != null) {
      thumbnailRibbonViewModel.setFrameGroups(cell.getFrameGroup(), null);
      ribbonToggleButton.setVisibility(View.VISIBLE);
      checkinMenuSheetViewModel.hideMenu();
      showRibbon();

      eventReporter.reportSdkEvent(new FilterCategorySeenEvent(cell.getFrameGroup()
          .getFrameSheet()));
    }
  }

  private void onAroundMeCellSelected(CheckinMenuCell cell) {
    if (cell != null) {
      thumbnailRibbonViewModel.setFrameGroups(cell.getFrameGroup(), null);
      ribbonToggleButton.setVisibility(View.VISIBLE);
      checkinMenuSheetViewModel.hideMenu();
      showRibbon();

      eventReporter.reportSdkEvent(new FilterCategorySeenEvent(cell.getFrameGroup()
          .getFrameSheet()));
    }
  }

  /**
   * Edit mode ends when the text layer goes away and no overlay remains; onOverlayChanged covers
   * the reverse order.
   */
  private void onTextLayerChanged(TextLayer textLayer) {
    freeFormTextLayer = textLayer;
    if (textLayer == null && currentOverlay == null) {
      exitEditMode();
    }
  }

  /**
   * The date stamp counts as seen only while editing, so becoming visible outside edit mode
   * reports nothing.
   */
  private void onDateStampVisibleChanged(Boolean visible) {
    if (visible && editing) {
      CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(
          new FilterSeenEvent(new DateStampFrameItem()));
    }
  }

  private void resetFreeFormTextUI() {
    overlayViewModel.setShowFreeFormTextUI(FreeFormTextUIMode.DEFAULT);
  }

  /**
   * System bars stay as they are in EDIT mode and are hidden in every other mode. FORMATTING and
   * EDIT report the free-form text screen, NONE reports "Gallery", and DEFAULT reports nothing.
   */
  private void onFreeFormTextUIModeChanged(FreeFormTextUIMode mode) {
    if (mode != FreeFormTextUIMode.EDIT) {
      hideSystemUi();
    }

    if (mode == FreeFormTextUIMode.FORMATTING || mode == FreeFormTextUIMode.EDIT) {
      eventReporter.changeScreen("GalleryActivity",
          CategoryType.FREE_FORM_TEXT.toString().toLowerCase());
    } else if (mode == FreeFormTextUIMode.NONE) {
      eventReporter.changeScreen("GalleryActivity", "Gallery");
    }
  }

  /**
   * The ribbon's back button reopens the checkin sheet.
   */
  private void onRibbonBackClicked(Void v) {
    checkinMenuSheetViewModel.showMenu();
  }

  /**
   * Availability and the enabled toggle combine; each handler reads the other LiveData's current
   * value.
   */
  private void onDateStampAvailableChanged(Boolean available) {
    updateDateStampVisibility(galleryEditBottomViewModel.getDateStampEnabled().getValue(),
        available);
  }

  private void onDateStampEnabledChanged(Boolean enabled) {
    updateDateStampVisibility(
        enabled,
        galleryEditBottomViewModel.getDateStampAvailable().getValue());
  }

  /**
   * Unlike the cell handlers, a thumbnail opens the ribbon with the tapped frame preselected. This
   * handler serves the "TTGlobal" menu; the next one serves the "Global" menu.
   */
  private void onThumbnailSelected(ThumbnailMenuItem item) {
    if (item != null) {
      ribbonToggleButton.setVisibility(View.VISIBLE);
      thumbnailRibbonViewModel.setFrameGroups(item.getFrameGroup(), item.getFrameItem());
      checkinMenuSheetViewModel.hideMenu();
      showRibbon();
    }
  }

  private void onGlobalThumbnailSelected(ThumbnailMenuItem item) {
    if (item != null) {
      ribbonToggleButton.setVisibility(View.VISIBLE);
      thumbnailRibbonViewModel.setFrameGroups(item.getFrameGroup(), item.getFrameItem());
      checkinMenuSheetViewModel.hideMenu();
      showRibbon();
    }
  }

  /**
   * Observed on the search thumbnail menu. A null selection hides the ribbon toggle here, which
   * the other two thumbnail handlers do not do.
   */
  private void onAroundMeThumbnailSelected(ThumbnailMenuItem item) {
    if (item != null) {
      ribbonToggleButton.setVisibility(View.VISIBLE);
      thumbnailRibbonViewModel.setFrameGroups(item.getFrameGroup(), item.getFrameItem());
      checkinMenuSheetViewModel.hideMenu();
      showRibbon();
    } else {
      ribbonToggleButton.setVisibility(View.GONE);
    }
  }

  /**
   * Keeps the strip's selection in step with the sheet, and reports the new category as the screen
   * only while the sheet is visible.
   */
  private void onCheckinMenuChanged(CheckinMenu checkinMenu) {
    checkinMenuHorizontalViewModel.setSelectedCheckinMenu(checkinMenu);

    if (checkinMenuSheetViewModel.isMenuVisible().getValue()) {
      eventReporter.changeScreen("GalleryActivity", checkinMenu.getCategoryType()
          .toString()
          .toLowerCase());
    }
  }

  private void onFrameSheetChanged(FrameSheet frameSheet) {
    thumbnailGalleryViewModel.setFrameSheet(frameSheet);
  }

  /**
   * The identity check ignores repeated posts of the same overlay.
   */
  private void onOverlayChanged(Overlay overlay) {
    if (currentOverlay != overlay) {
      currentOverlay = overlay;

      // The date stamp is enabled only when an overlay exists and its frame does not already show
      // a date or time: no overlay gives false, and a frame with a clock also gives false.
      boolean dateStampEnabled = overlay != null &&
          !overlay.getFrame().getFrameProperties().containsDateOrTime();
      galleryEditBottomViewModel.setDateStampEnabled(dateStampEnabled);
      // As in onTextLayerChanged: edit mode ends when both the overlay and the text layer are gone.
      if (overlay == null && freeFormTextLayer == null && editing) {
        exitEditMode();
      }
    }
  }

  /**
   * Both menu view models receive the same list. In either direction the ribbon hides and its
   * toggle is removed until a thumbnail or cell handler shows it again.
   */
  private void onTimeTravelModeChanged(CheckinMenuSheetViewModel.TimeTravelMode timeTravelMode) {
    if (timeTravelMode == CheckinMenuSheetViewModel.TimeTravelMode.ENABLED) {
      timeTravelEnabled = true;

      checkinMenuHorizontalViewModel.setCheckinMenuItems(timeTravelCheckinMenus);
      checkinMenuSheetViewModel.setCheckinMenuItems(timeTravelCheckinMenus);
    } else {
      timeTravelEnabled = false;

      checkinMenuHorizontalViewModel.setCheckinMenuItems(checkinMenus);
      checkinMenuSheetViewModel.setCheckinMenuItems(checkinMenus);
    }

    hideRibbonAnimated();
    ribbonToggleButton.setVisibility(View.GONE);
  }

  /**
   * Resets every edit-time piece: scrolling comes back, the date stamp is hidden and made
   * unavailable, the overlay's frame is cleared, and the preview fragments replace the edit ones.
   */
  private void exitEditMode() {
    editing = false;
    overlayContainer.setVisibility(View.GONE);
    overlayViewModel.clearOverlay();
    mediaViewerViewModel.setScrollable(true);
    dateStampViewModel.setVisible(false);
    overlayViewModel.setFrameItem(null, ScreenOrientation.PORTRAIT);
    galleryEditBottomViewModel.setDateStampAvailable(false);
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.topContainer, new GalleryPreviewTopFragment())
        .replace(R.id.bottomContainer, new GalleryPreviewBottomFragment())
        .commit();
  }

  /**
   * Does nothing if the ribbon is already visible. The ribbon starts one height below, becomes
   * visible when the animation starts, slides up to 0 and switches the chevron to point down; the
   * toggle button slides back to 0.
   */
  private void showRibbon() {
    if (ribbonContainer.getVisibility() != View.VISIBLE) {
      ribbonContainer.setTranslationY(ribbonContainer.getHeight());
      ribbonContainer.animate()
          .withStartAction(this::showRibbonStart)
          .translationY(0)
          .withEndAction(this::setRibbonChevronDown);
      ribbonToggleButton.animate().translationY(0);
    }
  }

  /**
   * Does nothing unless the ribbon is visible. The ribbon slides down by its height before being
   * hidden.
   */
  private void hideRibbonAnimated() {
    if (ribbonContainer.getVisibility() == View.VISIBLE) {
      ribbonContainer.animate()
          .translationY(ribbonContainer.getHeight())
          .withEndAction(this::hideRibbon);
      // Puts the toggle's bottom edge on the top edge of the menu strip: with the strip at y 1600,
      // the toggle at y 1400 and 96 px tall, the target translation is 1600 - 1400 - 96 = 104.
      ribbonToggleButton.animate().translationY(menuHorizontalContainer.getY() -
          ribbonToggleButton.getY() -
          ribbonToggleButton.getHeight());
    }
  }

  private void setRibbonChevronDown() {
    ribbonToggleButton.setImageResource(
        com.pelvovel.cameraplus.ui.R.drawable.com_pelvovel_ui_ic_chevron_down_white_24dp);
  }

  private void showRibbonStart() {
    ribbonContainer.setVisibility(View.VISIBLE);
    ribbonContainer.setTranslationY(ribbonContainer.getHeight());
  }

  /**
   * A performance trace tagged with the lower-case media type times only the repository delete.
   * After a successful delete the report is queued, the neighbour becomes the selected item so the
   * next list delivery opens on it, and the info is cleared. A failed delete leaves everything as
   * it was.
   */
  private void deleteMedia(MediaItem nextMediaItem, MediaItem mediaItem) {
    FirebasePerformance performance = FirebasePerformance.getInstance();
    Trace trace = performance.newTrace("delete_content");
    trace.putAttribute("content_type", mediaItem.getEventMediaType().toString().toLowerCase());

    trace.start();
    boolean deleted = CameraPlusUI.getMediaRepository().delete(this, mediaItem);
    trace.stop();

    if (deleted) {
      executor.execute(() -> reportDeleteEvent(mediaItem));

      selectedMediaItem = nextMediaItem;
      selectedMediaItemInfo = null;
    }
  }

  /**
   * Same neighbour search as request 99 in onActivityResult: the item just before the selected
   * one, or null when the first item is selected.
   */
  private void confirmDelete(DialogInterface dialog, int which) {
    MediaItem nextMediaItem = null;
    if (mediaItems != null && mediaItems.size() > 1) {
      for (int i = 1; i < mediaItems.size(); ++i) {
        if (mediaItems.get(i) == selectedMediaItem) {
          nextMediaItem = mediaItems.get(i - 1);
          break;
        }
      }
    }

    deleteMedia(nextMediaItem, selectedMediaItem);

    dialog.dismiss();
  }

  /**
   * Both values are unboxed: enabled true with available false keeps the stamp hidden, and only
   * true and true show it.
   */
  private void updateDateStampVisibility(Boolean selected, Boolean available) {
    dateStampViewModel.setVisible(selected && available);
  }

  /**
   * Renders the edited photo into a new file, adds it to the media repository and posts the new
   * media item to the given callback.
   *
   * @param overlay        the potentially-null visual overlay.
   * @param textLayer      the potentially-null text overlay.
   * @param mediaItemInfo  the media item info representing the photo.
   * @param includeDateTag true if the date stamp should be rendered in the final photo.
   * @param callback       the callback to receive the media item on completion.
   */
  private void processAndSavePhoto(
      Overlay overlay,
      TextLayer textLayer,
      MediaItemInfo mediaItemInfo,
      boolean includeDateTag,
      Callback<MediaItemInfo> callback) {
    // Must run off the UI thread because of the blocking Glide calls; both callers queue it on the
    // executor. The callback receives the new item on the UI thread, or null when the JPEG could
    // not be written.
    try {
      // Starts from the bitmap shown in the viewer rather than the original file, so the output
      // has the on-screen bitmap's size. Drawing it onto a new bitmap gives a separate copy for
      // the merge steps.
      Bitmap previewPhoto = mediaViewerViewModel.getBitmapInView();
      Timber.i("Cached %dx%d", previewPhoto.getWidth(),
          previewPhoto.getHeight());

      Bitmap bitmap = Bitmap.createBitmap(previewPhoto.getWidth(), previewPhoto.getHeight(),
          previewPhoto.getConfig());
      Canvas canvas = new Canvas(bitmap);
      canvas.drawBitmap(previewPhoto, 0, 0, null);

      // One name, "Camera_" plus the formatted local date and time in the device locale, is used
      // for both the file and the repository entry; two saves in the same second share a name.
      String filename = String.format("Camera_%s", new SimpleDateFormat("yyyyMMdd_HHmmss",
          Locale.getDefault()).format(new Date()));
      File cacheFile = null;
      File directoryFile = null;

      GeoLocation geoLocation = new GeoLocation();
      double latitude;
      double longitude;

      ExifMetadata exif;
      ExifInterface exifInterface;

      // EXIF is read from the item's file URI. A missing file URI or a read error leaves the EXIF
      // interface null, and then exif below is null too.
      MediaItem originalMediaItem = mediaItemInfo.getMediaItem();
      if (originalMediaItem.getFileUri() != null) {
        try {
          exifInterface = new ExifInterface(originalMediaItem.getFileUri().toString());
        } catch (IOException e) {
          exifInterface = null;
          Timber.e(e);
        }
      } else {
        exifInterface = null;
      }

      if (exifInterface != null) {
        // The user-comment tag holds serialized ExifMetadata. City, state and country are copied
        // only when the file also has coordinates.
        exif = ExifMetadata.deserialize(exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));

        double[] latLong = exifInterface.getLatLong();
        if (latLong != null) {
          latitude = (double) latLong[0];
          geoLocation.setLatitude(latitude);

          longitude = (double) latLong[1];
          geoLocation.setLongitude(longitude);

          if (exif != null) {
            geoLocation.setCity(exif.getCity());
            geoLocation.setState(exif.getState());
            geoLocation.setCountry(exif.getCountry());
          }
        }
      } else {
        exif = null;
      }

      // copyExif is true when the original carried no ExifMetadata; only then is the overlay
      // frame's EXIF applied to the new photo near the end.
      boolean copyExif = exif == null;

      Uri sourceUri = originalMediaItem.getContentUri();
      // The creation date is scaled by 1000 to milliseconds: 100 becomes 100000.
      long dateCreated = originalMediaItem.getDateCreated() * 1000;

      List<String> filterIds = new ArrayList<>();
      List<FrameItem> frameItems = new ArrayList<>();

      // filterIds and frameItems are filled in parallel in a fixed order: overlay, free-form text,
      // date stamp, audio tag. The last three use fixed string ids. Both lists feed addNewMedia
      // and the FilterUsedEvent.
      if (overlay != null) {
        filterIds.add(overlay.getFrameItem().getId());
        frameItems.add(overlay.getFrameItem());
      }

      if (textLayer != null) {
        filterIds.add("-102");
        frameItems.add(new FreeFormTextFrameItem(textLayer.getText()));
      }

      if (includeDateTag) {
        filterIds.add("-100");
        frameItems.add(new DateStampFrameItem());
      }

      if (originalMediaItem.getAudioTagEntity() != null) {
        filterIds.add("-101");
        frameItems.add(new AudioTagFrameItem());
      }

      // Text only: the text layer is drawn onto the photo. An overlay whose frame has no sticker
      // file: the frame's template is loaded at 1080 x 1440 and merged with the text layer. An
      // overlay with a sticker file: the template is merged when present, then the sticker and
      // text layers are drawn.
      if (overlay == null && textLayer != null) {
        bitmap = GeoFilterHelper.mergeImageAndTextLayer(bitmap, textLayer,
            0);
      } else if (overlay != null && overlay.getFrame().getStickerFile() == null) {
        // Glide's get() blocks until the bitmap is ready and throws InterruptedException or
        // ExecutionException on failure; those are caught at the end of this method.
        Bitmap template = Glide.with(this)
            .asBitmap()
            .load(overlay.getFrameRenderResult().getFilterPath())
            .into(1080, 1440)
            .get();

        bitmap =
            GeoFilterHelper.mergeImageAndTemplate(bitmap, template, textLayer);
      } else if (overlay != null && overlay.getStickerFile() != null) {
        if (overlay.getFrameRenderResult().getFilterPath() != null) {
          Bitmap template =
              Glide.with(this)
                  .asBitmap()
                  .load(overlay.getFrameRenderResult().getFilterPath())
                  .into(1080, 1440)
                  .get();

          bitmap = GeoFilterHelper.mergeImageAndTemplate(bitmap, template);
        }

        Bitmap sticker =
            BitmapFactory.decodeFile(overlay.getFrameRenderResult().getStickerPath());

        bitmap =
            GeoFilterHelper.mergeImageAndStickerLayer(bitmap,
                sticker,
                overlay.getFrame(),
                overlay.getStickerLayer(),
                textLayer,
                0);
      }

      // Landscape photos are cropped to a 4:3 band around the centre: a 1080 x 1440 bitmap keeps
      // height 1080 * 3 / 4 = 810, starting at y (1440 - 810) / 2 = 315.
      if (mediaItemInfo.isLandscapePhoto()) {
        int height = bitmap.getWidth() * 3 / 4;
        bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - height) / 2, bitmap
            .getWidth(), height);
      }

      final String address = "Created by Camera+";

      if (includeDateTag) {
        Uri uri = dateStampViewModel.getImageUri().getValue();
        if (uri != null) {
          Bitmap stampBmp = BitmapFactory.decodeFile(uri.getPath());
          if (stampBmp != null) {
            Canvas noFilterCopy = new Canvas(bitmap);
            // The stamp image is drawn 16 dp from the left and bottom edges: at density 3 that is
            // 48 px. A missing URI or an undecodable file skips the stamp.
            float stampMargin = getResources().getDisplayMetrics().density * 16;
            noFilterCopy.drawBitmap(stampBmp,
                stampMargin,
                bitmap.getHeight() - stampBmp.getHeight() - stampMargin,
                null);
          }
        }
      }

      MediaItem mediaItem = null;
      // On Android 10 (Q) and later the JPEG (quality 100) is written to the app cache and handed
      // to the repository's addPhoto. A failed write deletes the partial file, and the callback
      // then gets null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        cacheFile = new File(getCacheDir(), filename + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
            throw new IOException("JPEG compression failed");
          }
        } catch (IOException e) {
          Timber.e(e);
          cacheFile.delete();
        }

        if (!cacheFile.exists()) {
          callback.onComplete(null);
          return;
        }

        mediaItem = CameraPlusUI.getMediaRepository().addPhoto(
            getContentResolver(),
            cacheFile,
            filename,
            dateCreated,
            System.currentTimeMillis(),
            0,
            bitmap.getWidth(),
            bitmap.getHeight(),
            address,
            geoLocation);

        // Clearing the selection makes the next list delivery open at index 0 and lets
        // onSelectedMediaChanged treat the next page info as new. The toast is posted before the
        // repository result is checked.
        selectedMediaItem = null;
        selectedMediaItemInfo = null;

        runOnUiThread(this::notifyPhotoSaved);

        // A null repository result ends the method here without calling the callback; the
        // older-release branch calls it with null instead.
        if (mediaItem == null) {
          return;
        }

        ExifUtil.copyExifData(getContentResolver(), sourceUri, mediaItem.getFileUri().getPath());
      } else {
        // Before Q the JPEG is written straight into DCIM/Camera, creating the folder when
        // missing.
        directoryFile = new File(DIRECTORY + "/" + filename + ".jpg");
        if (!directoryFile.getParentFile().exists()) {
          directoryFile.getParentFile().mkdirs();
        }

        try (FileOutputStream fos = new FileOutputStream(directoryFile)) {
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
            throw new IOException("JPEG compression failed");
          }
        } catch (IOException e) {
          Timber.e(e);
          directoryFile.delete();
        }

        if (!directoryFile.exists()) {
          callback.onComplete(null);
          return;
        }

        mediaItem = CameraPlusUI.getMediaRepository().addPhoto(
            getContentResolver(),
            directoryFile,
            filename,
            dateCreated,
            System.currentTimeMillis(),
            0,
            bitmap.getWidth(),
            bitmap.getHeight(),
            address,
            geoLocation);
        selectedMediaItem = null;
        selectedMediaItemInfo = null;

        runOnUiThread(this::notifyPhotoSavedOnUi);

        if (mediaItem == null) {
          callback.onComplete(null);
          return;
        }

        ExifUtil.copyExifData(getContentResolver(), sourceUri, directoryFile.getPath());
      }

      // The new MediaData is linked to the original's id when the original has one, and stores the
      // filter ids collected above.
      MediaData oldMediaData = CameraPlusUI.getPlatform()
          .getMediaRepository()
          .getMediaEntity(originalMediaItem.getId());
      String oldMediaId = null;
      if (oldMediaData != null) {
        oldMediaId = oldMediaData.getId();
      }
      MediaData mediaData = CameraPlusUI.getPlatform()
          .getMediaRepository()
          .addNewMedia(mediaItem.getId(), filterIds, oldMediaId);

      eventReporter.reportSdkEvent(new FilterUsedEvent(frameItems, MediaType.PHOTO, mediaData));

      // The overlay frame's EXIF is applied only when an overlay was used and the original had no
      // ExifMetadata. Before Q the written file's path is used; otherwise the new item's file URI.
      if (overlay != null && copyExif) {
        Uri photoUri = directoryFile != null ? Uri.parse(directoryFile.getPath()) : mediaItem.getFileUri();
        ExifUtil.applyExifToPhoto(photoUri, overlay
                .getFrame()
                .getFrameInfo(), geoLocation,
            GalleryActivity.this);
      }

      MediaItemInfo info = new MediaItemInfo(
          mediaItem,
          mediaItemInfo.isLandscapePhoto());

      // The original photo's audio tag is pointed at the new photo's path, saved, and attached to
      // the new item, so sharing the new photo still builds the MP4 with sound.
      AudioTagEntity audioTag = audioTagRepository
          .getAudioTag(mediaItemInfo
              .getMediaItem()
              .getFileUri()
              .toString());

      if (audioTag != null) {
        audioTag.setPhotoPath(mediaItem.getFileUri().getPath());
        audioTag = audioTagRepository.addAudioTag(audioTag);
        mediaItem.setAudioTagEntity(audioTag);
      }

      runOnUiThread(() -> callback.onComplete(info));
    } catch (InterruptedException | ExecutionException e) {
      // A failed Glide load ends the render here: the error is logged, the callback is not called
      // and edit mode stays on.
      Timber.e(e);
    }
  }

  private void notifyPhotoSaved() {
    Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();
  }

  private void notifyPhotoSavedOnUi() {
    Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();
  }

  /**
   * A null location is ignored. Only a request instance different from the current one resets the
   * bottom menu to placeholders and gets an observer, so when updateCheckin returns the same
   * request again, no second observer is added.
   */
  private void applyLocationCheckin(CheckinController checkinController,
                                    BottomCheckinMenuViewModel bottomCheckinMenuViewModel,
                                    Location location) {
    if (location != null) {
      GeoLocation geoLocation = new GeoLocation();
      geoLocation.setLocation(location);
      CheckinRequest request = checkinController.updateCheckin(geoLocation);

      if (currentCheckinRequest != request) {
        bottomCheckinMenuViewModel.showPlaceholders();
        currentCheckinRequest = request;

        request.getCheckin().observe(this,
            checkin -> onCheckinUpdated(request, checkin));
      }
    }
  }

  /**
   * The time-travel timer stops whether or not a result arrived. A non-null result sets the
   * sheet's location and gives each time-travel menu the checkin paired with the requested
   * space-time location.
   */
  private void applyTimeTravelResult(TimeTravelResult result) {
    timeTravelLoadingStatus.finishLoadingTimer();

    if (result != null) {
      checkinMenuSheetViewModel.setSpaceTimeLocation(result.getRequest().getSpaceTimeLocation());

      FrameCheckin frameCheckin = new FrameCheckin(result.getCheckin(),
          result.getRequest().getSpaceTimeLocation());
      for (CheckinMenu menu : timeTravelCheckinMenus) {
        menu.updateCheckin(frameCheckin);
      }
    }
  }

  /**
   * Stores the full list of media items and returns those that belong to the selected album.
   *
   * @param mediaItems the input list of all media items.
   */
  private List<MediaItem> setAllMediaItems(List<MediaItem> mediaItems) {
    // Runs inside Transformations.map on every repository emission, on the UI thread, before
    // onMediaItemsLoaded.
    allMediaItems = mediaItems;
    return filterByAlbum(mediaItems);
  }

  /**
   * Populates the mediaItems field with the given media items that belong to the selected album,
   * or all the media items if no album is selected.
   *
   * @param mediaItems the input list of media items.
   */
  private List<MediaItem> filterByAlbum(List<MediaItem> mediaItems) {
    // With albumName "Camera", only items whose bucket equals "Camera" remain. A null input gives
    // an empty list, which also empties the mediaItems field.
    List<MediaItem> filteredMediaItems = new ArrayList<>();
    if (mediaItems != null) {
      for (MediaItem mediaItem : mediaItems) {
        if (albumName == null || StringUtils.equals(albumName, mediaItem.getBucket())) {
          filteredMediaItems.add(mediaItem);
        }
      }
    }

    mediaItems = filteredMediaItems;
    this.mediaItems = mediaItems;

    return mediaItems;
  }

  /**
   * The initial checkin, location checkins and retries all go through updateCheckinMenus.
   */
  private void onInitialCheckin(CheckinRequest request, Checkin checkin) {
    updateCheckinMenus(checkin, request);
  }

  private void onCheckinUpdated(CheckinRequest request, Checkin checkin) {
    updateCheckinMenus(checkin, request);
  }

  /**
   * Once a request completes, every observer this activity holds on its checkin LiveData is
   * removed, so later emissions are not processed.
   */
  private void updateCheckinMenus(Checkin checkin, CheckinRequest request) {
    if (request.isComplete()) {
      request.getCheckin().removeObservers(this);
    }

    if (checkin != null) {
      checkinLoadingStatus.finishLoadingTimer();
      // A result is applied when it belongs to the current request, or from an older request while
      // the current one is still pending. Live checkins are paired with the time controller's
      // current space-time location, not the photo's.
      if (request == currentCheckinRequest || !currentCheckinRequest.isComplete()) {
        SpaceTimeLocation spaceTimeLocation =
            CameraPlusUI.getPlatform().getTimeController().getCurrentSpaceTimeLocation();
        FrameCheckin frameCheckin = new FrameCheckin(checkin, spaceTimeLocation);
        for (CheckinMenu menu : checkinMenus) {
          menu.updateCheckin(frameCheckin);
        }
      }
    }
  }

  /**
   * Starts a time travel checkin for the location and creation date of the given media item.
   *
   * @param mediaItem the item we're looking at.
   */
  private void loadTimeTravelForItem(MediaItem mediaItem) {
    // Both time-travel menus are cleared first, so frames for the previous photo disappear while
    // the new request loads.
    thumbnailGalleryViewModel.setFrameSheet(null);
    bottomCheckinMenuViewModel.clearCheckin();

    if (mediaItem == null) {
      checkinMenuSheetViewModel.setSpaceTimeLocation(null);
    } else {
      ExifInterface exifInterface = null;

      // On Android 10 (Q) and later EXIF is read through a content-resolver stream; earlier
      // releases read it from the file path. Any failure is logged and leaves the interface null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try (InputStream inputStream = getContentResolver().openInputStream(
            mediaItem.getContentUri())) {
          if (inputStream != null) {
            exifInterface = new ExifInterface(inputStream);
          }
        } catch (IOException e) {
          Timber.e(e);
        }
      } else {
        if (mediaItem.getFileUri() != null) {
          try {
            exifInterface = new ExifInterface(mediaItem.getFileUri().toString());
          } catch (IOException e) {
            Timber.e(e);
          }
        }
      }

      ExifMetadata exif;
      GeoLocation geoLocation = mediaItem.getGeoLocation();
      // The item's own location takes priority. EXIF coordinates, plus place names from the
      // user-comment metadata, fill it only when it is unset and at least two values are present.
      if (!geoLocation.isLocationSet() && exifInterface != null) {
        double[] latLong = exifInterface.getLatLong();
        if (latLong != null && latLong.length >= 2) {
          geoLocation.setLatitude(latLong[0]);
          geoLocation.setLongitude(latLong[1]);

          exif = ExifMetadata.deserialize(exifInterface.getAttribute(ExifInterface
              .TAG_USER_COMMENT));
          if (exif != null) {
            geoLocation.setCity(exif.getCity());
            geoLocation.setState(exif.getState());
            geoLocation.setCountry(exif.getCountry());
          }
        }
      }

      // The creation date is scaled to milliseconds. When it is 0, the EXIF DateTime ("yyyy:MM:dd
      // HH:mm:ss") is parsed in the device's default time zone with US locale digits; if it is
      // absent or unparsable, the value stays 0 and becomes new Date(0).
      long dateTimeLong = mediaItem.getDateCreated() * 1000;
      if (dateTimeLong == 0 && exifInterface != null) {

        String dateTimeTaken = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
        if (dateTimeTaken != null) {
          SimpleDateFormat dateTimeFormat =
              new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
          try {
            Date date = dateTimeFormat.parse(dateTimeTaken);
            if (date != null) {
              dateTimeLong = date.getTime();
            }
          } catch (ParseException e) {
            Timber.e(e);
          }
        }
      }

      // Set event report params.
      eventReporter.setDefaultEventParameter("time_travel_date", Long.toString(dateTimeLong));

      SpaceTimeLocation spaceTimeLocation;
      // A time zone is derived from the coordinates only when a location is set; otherwise the
      // space-time location gets null.
      if (geoLocation.isLocationSet()) {
        String timeZone =
            TimeZoneMapper.fromLocation(geoLocation.getLatitude(), geoLocation.getLongitude());
        spaceTimeLocation =
            new SpaceTimeLocation(geoLocation, new Date(dateTimeLong), TimeZone.getTimeZone(
                timeZone));
      } else {
        spaceTimeLocation = new SpaceTimeLocation(geoLocation, new Date(dateTimeLong), null);
      }

      checkinMenuSheetViewModel.setSpaceTimeLocation(spaceTimeLocation);
      TimeTravelRequest request = CameraPlusUI.getPlatform().getTimeTravelController()
          .createRequest(spaceTimeLocation);
      // The request is cached before it runs, so onSelectedMediaChanged can reuse it. An
      // already-complete request is applied at once; otherwise a 12000 ms loading timer starts,
      // the location and result observers are added, and the request runs.
      timeTravelRequestCache.put(mediaItem.getId(), request);
      if (request.isComplete()) {
        applyTimeTravelResult(request.getResult().getValue());
      } else {
        timeTravelLoadingStatus.startLoadingTimer(String.format(Locale.US,
            "Time travel checkin for (%f, %f) at %s",
            geoLocation.getLatitude(), geoLocation.getLongitude(),
            spaceTimeLocation.getDate()), 12000);

        request.getGeoLocationLiveData()
            .observe(this,
                l -> onTimeTravelLocationChanged(mediaItem, request, l));
        request.getResult()
            .observe(this,
                result -> onTimeTravelResult(mediaItem, result));
        CameraPlusUI.getPlatform().getTimeTravelController().runRequest(request);
      }
    }
  }

  /**
   * This handler and the next ignore updates for items that are no longer shown; the request stays
   * cached for when the user returns to that item.
   */
  private void onTimeTravelResult(MediaItem mediaItem, TimeTravelResult result) {
    if (selectedMediaItem == mediaItem) {
      applyTimeTravelResult(result);
    }
  }

  private void onTimeTravelLocationChanged(MediaItem mediaItem,
                                           TimeTravelRequest request,
                                           GeoLocation geoLocation) {
    if (selectedMediaItem == mediaItem) {
      checkinMenuSheetViewModel.setSpaceTimeLocation(request.getSpaceTimeLocation());
    }
  }

  private void onSendLogsClicked(View view) {
    handleDebugTap();
  }

  private void onShareClicked(Void unused) {
    hideRibbonAnimated();
    onShareRequested(selectedMediaItemInfo);
  }

  /**
   * Recording hides the bottom container (the parameter), the checkin strip (the field) and the
   * top menu. The toggle is made INVISIBLE only if it was VISIBLE, and restored only from
   * INVISIBLE, so a toggle that was GONE before recording stays GONE.
   */
  private void onAudioTagStateChanged(ImageButton stopRecordingButton,
                                      View menuHorizontalContainer,
                                      View audioTagContainer,
                                      View topMenu,
                                      AudioTagViewModel.State audioTagState) {
    if (audioTagState == AudioTagViewModel.State.RECORDING) {
      stopRecordingButton.setVisibility(View.VISIBLE);
      audioTagContainer.setVisibility(View.VISIBLE);
      menuHorizontalContainer.setVisibility(View.INVISIBLE);
      this.menuHorizontalContainer.setVisibility(View.INVISIBLE);
      topMenu.setVisibility(View.INVISIBLE);
      if (ribbonToggleButton.getVisibility() == View.VISIBLE) {
        ribbonToggleButton.setVisibility(View.INVISIBLE);
      }

      eventReporter.changeScreen("GalleryActivity",
          CategoryType.AUDIO_TAG.toString().toLowerCase());
    } else {
      stopRecordingButton.setVisibility(View.GONE);
      menuHorizontalContainer.setVisibility(View.VISIBLE);
      this.menuHorizontalContainer.setVisibility(View.VISIBLE);
      topMenu.setVisibility(View.VISIBLE);
      if (ribbonToggleButton.getVisibility() == View.INVISIBLE) {
        ribbonToggleButton.setVisibility(View.VISIBLE);
      }

      eventReporter.changeScreen("GalleryActivity", "Gallery");
    }
  }

  /**
   * The button hides right away; the saved toast appears when the fragment reports a path.
   */
  private void stopAudioTagRecording(ImageButton stopRecordButton,
                                     View view) {
    if (audioTagFragment != null &&
        audioTagViewModel.getState().getValue() == AudioTagViewModel.State.RECORDING) {
      stopRecordButton.setVisibility(View.GONE);
      audioTagFragment.stopRecordingAudioTag(this::showAudioTagSavedToast);
    }
  }

  /**
   * Passed to AlertTapHandler as the action for alerts that switch time travel off.
   */
  private void disableTimeTravel() {
    checkinMenuSheetViewModel.setTimeTravelMode(CheckinMenuSheetViewModel.TimeTravelMode.DISABLED);
  }

  /**
   * Identity check for the delayed load: if page A is replaced by page B within 1000 ms, A's
   * posted call finds B selected and does nothing.
   */
  private void loadTimeTravelIfCurrent(MediaItemInfo selectedMediaItemInfo) {
    if (this.selectedMediaItemInfo == selectedMediaItemInfo) {
      loadTimeTravelForItem(selectedMediaItemInfo.getMediaItem());
    }
  }

  /**
   * A PoorInternetConnection tap retries with the last known location, or an empty GeoLocation
   * without one. The retry becomes the current request, so its result passes the check in
   * updateCheckinMenus; the checkin timer restarts without a time limit argument.
   */
  private void handleCheckinAlertTap(CheckinController checkinController,
                                     AlertTapHandler alertTapHandler, AlertType alertType) {
    if (alertType == AlertType.PoorInternetConnection) {
      GeoLocation geoLocation = new GeoLocation();
      Location location = GoldCamera.getInstance().getLocation().getValue();
      if (location != null) {
        geoLocation.setLocation(location);
      }
      CheckinRequest request = checkinController.updateCheckin(geoLocation);
      currentCheckinRequest = request;
      checkinLoadingStatus.startLoadingTimer("Retrying checkin");
      request.getCheckin().observe(this,
          checkin -> onRetryCheckinUpdated(request, checkin));
    } else {
      alertTapHandler.handleAlert(alertType);
    }
  }

  private void onRetryCheckinUpdated(CheckinRequest request, Checkin checkin) {
    updateCheckinMenus(checkin, request);
  }

  /**
   * Live-checkin alerts go to the "AroundMe" bottom menu and "Global" gallery passed in, not the
   * field models used by bindAlertBox; taps are routed to handleCheckinAlertTap.
   */
  private void bindCheckinAlertBox(CheckinController checkinController,
                                   AlertTapHandler alertTapHandler,
                                   BottomCheckinMenuViewModel bottomCheckinMenuViewModel,
                                   ThumbnailGalleryViewModel thumbnailGalleryViewModel,
                                   AlertBox alertBox) {
    if (alertBox != null) {
      alertBox.setOnTapListener(alertType -> handleCheckinAlertTap(checkinController,
          alertTapHandler, alertType));
    }

    bottomCheckinMenuViewModel.setAlert(alertBox);
    thumbnailGalleryViewModel.setAlert(alertBox);
  }

  /**
   * Visibility follows the selected item's audio tag and is re-evaluated whenever the audio tag
   * view model reports updated items.
   */
  private void updateAudioTagButtonVisibility(View audioTagContainer,
                                              List<MediaItem> mediaItems) {
    audioTagContainer.setVisibility(
        selectedMediaItem != null && selectedMediaItem.getAudioTagEntity() != null
            ? View.VISIBLE : View.GONE);
  }

  /**
   * Observer for the sheet's visibility LiveData; it forwards the menus and their thumbnail models
   * unchanged to updateMenuVisibility.
   */
  public void onMenuVisibilityChanged(GalleryGlobalCheckinMenu globalCheckinMenu,
                                      ThumbnailMenuViewModel globalThumbnailMenuModel,
                                      TimeTravelCheckinMenu ttGlobalCheckinMenu,
                                      ThumbnailMenuViewModel ttThumbnailModel,
                                      SearchCheckinMenu searchCheckinMenu,
                                      ThumbnailMenuViewModel searchThumbnailModel,
                                      Boolean visible) {
    updateMenuVisibility(globalCheckinMenu, globalThumbnailMenuModel, ttGlobalCheckinMenu,
        ttThumbnailModel, searchCheckinMenu, searchThumbnailModel, visible);
  }
}
