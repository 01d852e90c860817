package com.pelvovel.cameraplus.sdk.platform;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ClientConfig;
import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.cameraplus.sdk.api.volley.VolleyRestClient;
import com.pelvovel.cameraplus.sdk.appstate.AppState;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.aws.AwsClient;
import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRepository;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.config.AppConfig;
import com.pelvovel.cameraplus.sdk.config.ConfigLoader;
import com.pelvovel.cameraplus.sdk.event.DummyEventReporter;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.sdk.font.FontRepository;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.frameimage.FrameImageRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.FramePropertiesRepository;
import com.pelvovel.cameraplus.sdk.location.google.GoogleReverseGeocoder;
import com.pelvovel.cameraplus.sdk.log.SdkLogger;
import com.pelvovel.cameraplus.sdk.media.MediaRepository;
import com.pelvovel.cameraplus.sdk.migration.Migrator;
import com.pelvovel.cameraplus.sdk.render.DateStampRenderer;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;
import com.pelvovel.cameraplus.sdk.search.history.SearchHistoryRepository;
import com.pelvovel.cameraplus.sdk.search.query.SearchQueryRepository;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestionsRepository;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelController;
import com.pelvovel.cameraplus.sdk.tree.FileLoggingTree;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.user.sharedpreferences.SharedPreferencesUserDao;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.io.File;

import timber.log.Timber;

/**
 * Class which is used to manage and access all SDK components.
 */
public class CameraPlusPlatform {

    private AppInfo appInfo;
    private AppState appState;
    private ARAssetRepository arAssetRepository;
    private AssetPreloader assetPreloader;
    private AudioTagRepository audioTagRepository;
    private CameraPlusClient cameraPlusClient;
    private CheckinController checkinController;
    private CloudFrontClient cloudFrontClient;
    private ConfigLoader configLoader;
    private DateStampRenderer dateStampRenderer;
    private EventReporter eventReporter;
    private FontRepository fontRepository;
    private FrameCacheRepository frameCacheRepository;
    private FrameLoader frameLoader;
    private FrameRenderer frameRenderer;
    private MediaRepository mediaRepository;
    private NetworkStatus networkStatus;
    private SdkLogger sdkLogger;
    private SearchHistoryRepository searchHistoryRepository;
    private SearchQueryRepository searchQueryRepository;
    private SearchSuggestionsRepository searchSuggestionsRepository;
    private StickerCacheRepository stickerCacheRepository;
    private TimeController timeController;
    private TimeTravelController timeTravelController;
    private UserRepository userRepository;

    public CameraPlusPlatform(Context context) throws PackageManager.NameNotFoundException {
        initialize(context);
    }

    private void initialize(Context context) throws PackageManager.NameNotFoundException {

        // Components keep the application context rather than the possibly short-lived context
        // passed in.
        Context applicationContext = context.getApplicationContext();

        AwsClient awsClient = new AwsClient(applicationContext);
        cloudFrontClient = new CloudFrontClient();
        timeController = new TimeController();
        appState = new AppState();
        CacheRepository cacheRepository = new CacheRepository(applicationContext);
        networkStatus = new NetworkStatus();

        // Host, secret and key are set later through setApiCredentials
        ClientConfig clientConfig = new ClientConfig(
                null,
                null,
                null,
                applicationContext.getPackageName(),
                "android",
                "YOUR_APP_ID");
        appInfo = new AppInfo(applicationContext);
        VolleyRestClient volleyRestClient = new VolleyRestClient(applicationContext);
        // Every repository and loader below receives this same client instance. A later setConfig
        // call on it is therefore shared by all of them.
        cameraPlusClient = new CameraPlusClient(applicationContext, clientConfig, volleyRestClient,
                                                appInfo, awsClient, cloudFrontClient, networkStatus, appState
        );
        configLoader = new ConfigLoader(applicationContext, cameraPlusClient);
        userRepository = new UserRepository(cameraPlusClient, new SharedPreferencesUserDao(applicationContext));
        // The observer is never removed. observeForever can call onUserChanged at once with an
        // existing value, before eventReporter is assigned further down; the null check there
        // covers that call.
        userRepository.getUserLiveData().observeForever(this::onUserChanged);
        sdkLogger = new SdkLogger(applicationContext, volleyRestClient, appInfo, userRepository,
                                  awsClient
        );
        audioTagRepository = new AudioTagRepository(applicationContext);

        // Initialize Timber logging
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof FileLoggingTree) {
                Timber.uproot(tree);
            }
        }
        Timber.plant(new FileLoggingTree(sdkLogger));

        FramePropertiesRepository framePropertiesRepository = new FramePropertiesRepository(applicationContext, cameraPlusClient, cacheRepository);
        CheckinRepository checkinRepository = new CheckinRepository(cameraPlusClient, cacheRepository);
        FrameImageRepository frameImageRepository = new FrameImageRepository(cameraPlusClient, applicationContext, cacheRepository);
        fontRepository = new FontRepository(cameraPlusClient, applicationContext, cacheRepository);
        stickerCacheRepository = new StickerCacheRepository(applicationContext, cacheRepository);
        frameCacheRepository = new FrameCacheRepository(applicationContext, cacheRepository);
        ThumbnailCacheRepository thumbnailCacheRepository = new ThumbnailCacheRepository(applicationContext, cacheRepository);
        frameRenderer = new FrameRenderer(frameCacheRepository,
                                          thumbnailCacheRepository,
                                          stickerCacheRepository
        );
        frameLoader = new FrameLoader(framePropertiesRepository,
                                      fontRepository,
                                      frameImageRepository,
                                      timeController
        );
        GoogleReverseGeocoder reverseGeocoder = new GoogleReverseGeocoder(applicationContext, cameraPlusClient);
        new VenueRepository(applicationContext);
        // This is the default reporter until setEventReporter is called. checkinController and
        // assetPreloader are given this instance and keep it. setEventReporter replaces only this
        // field.
        eventReporter = new DummyEventReporter();
        mediaRepository = new MediaRepository(applicationContext);
        checkinController = new CheckinController(checkinRepository, userRepository,
                                                  reverseGeocoder, appInfo, applicationContext, timeController, eventReporter
        );
        timeTravelController = new TimeTravelController(cameraPlusClient, userRepository,
                                                        reverseGeocoder, checkinController
        );
        arAssetRepository = new ARAssetRepository(applicationContext, cameraPlusClient,
                                                  cacheRepository
        );
        searchSuggestionsRepository = new SearchSuggestionsRepository(cameraPlusClient);
        searchQueryRepository = new SearchQueryRepository(cameraPlusClient);
        searchHistoryRepository = new SearchHistoryRepository(applicationContext);
        dateStampRenderer = new DateStampRenderer(applicationContext, cacheRepository, fontRepository);
        // Built after frameLoader, frameRenderer and arAssetRepository, which it is given.
        assetPreloader = new AssetPreloader(frameLoader, frameRenderer, arAssetRepository, eventReporter);
        // Registered last because the observer can fire immediately with the current checkin, and
        // it uses assetPreloader and timeTravelController.
        checkinController.getCheckin().observeForever(this::onCheckinChanged);

        // Run migrations if needed
        Migrator.migrateIfNeeded(applicationContext);
    }

    private void onUserChanged(User user) {
        // The device id is passed as a decimal string, e.g. 42 becomes "42". setEventReporter
        // also calls this, so a reporter set later gets the id too.
        if (user != null && eventReporter != null) {
            // Pass the device id to the event reporter as user id
            eventReporter.setUserId(Integer.toString(user.getDeviceId()));
        }
    }

    private void onCheckinChanged(Checkin checkin) {
        // Null checkins are ignored. Each non-null one restarts preloading from its first frame
        // and becomes the current checkin for time travel.
        if (checkin != null) {
            assetPreloader.start(checkin);
            timeTravelController.setCurrentCheckin(true, checkin, null);
        }
    }

    private void onConfigLoaded(Resource configResource) {
        // On failure, the CloudFront client keeps whatever config it already had. On success, the
        // data is expected to be an AppConfig.
        if (configResource.getStatus() == Resource.Status.SUCCESS) {
            AppConfig appConfig = (AppConfig) configResource.getData();
            cloudFrontClient.setAppConfig(appConfig);
        }
    }

    private void updateClientConfig(String apiKey, String apiSecret, String applicationId, String host) {
        // ClientConfig takes the host first and the secret before the key, unlike this method's
        // parameter order.
        ClientConfig clientConfig = new ClientConfig(host, apiSecret, apiKey, applicationId,
                                                     "android", "YOUR_APP_ID"
        );
        cameraPlusClient.setConfig(clientConfig);
        // Config is requested only once credentials are set. Until then the client holds null
        // host, key and secret.
        configLoader.loadConfig(this::onConfigLoaded);
    }

    /**
     * @return The AR Asset repository.
     */
    public ARAssetRepository getARAssetRepository() {
        return arAssetRepository;
    }

    /**
     * @return The cached App Config.
     */
    public AppConfig getAppConfig() {
        // Returns the loader's cached value. Nothing here starts a load.
        return configLoader.getConfigCache();
    }

    /**
     * @return The App Info.
     */
    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * @return The Audio Tag repository.
     */
    public AudioTagRepository getAudioTagRepository() {
        return audioTagRepository;
    }

    /**
     * @return The Checkin controller.
     */
    public CheckinController getCheckinController() {
        return checkinController;
    }

    /**
     * @return The Date stamp renderer.
     */
    public DateStampRenderer getDateStampRenderer() {
        return dateStampRenderer;
    }

    /**
     * @return The Event Reporter.
     */
    public EventReporter getEventReporter() {
        return eventReporter;
    }

    /**
     * @return The Font repository.
     */
    public FontRepository getFontRepository() {
        return fontRepository;
    }

    /**
     * @return The Frame cache repository.
     */
    public FrameCacheRepository getFrameCacheRepository() {
        return frameCacheRepository;
    }

    /**
     * @return The Frame loader.
     */
    public FrameLoader getFrameLoader() {
        return frameLoader;
    }

    /**
     * @return The Frame renderer.
     */
    public FrameRenderer getFrameRenderer() {
        return frameRenderer;
    }

    /**
     * Get the SDK logger file.
     *
     * @param logFileFuture The callback receiving the logger file.
     * @param checkin is the current checkin to include in the log
     */
    public void getLogFile(Callback<File> logFileFuture, Checkin checkin) {
        sdkLogger.getCurrentLogs(logFileFuture, checkin);
    }


    public MediaRepository getMediaRepository() {
        return mediaRepository;
    }

    /**
     * @return The Network status.
     */
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    /**
     * @return The Search History repository.
     */
    public SearchHistoryRepository getSearchHistoryRepository() {
        return searchHistoryRepository;
    }

    /**
     * @return The Search Query repository.
     */
    public SearchQueryRepository getSearchQueryRepository() {
        return searchQueryRepository;
    }

    /**
     * @return The Search Suggestions repository.
     */
    public SearchSuggestionsRepository getSearchSuggestionsRepository() {
        return searchSuggestionsRepository;
    }

    /**
     * @return The Sticker Cache repository.
     */
    public StickerCacheRepository getStickerCacheRepository() {
        return stickerCacheRepository;
    }

    /**
     * @return the Time Controller.
     */
    public TimeController getTimeController() {
        return timeController;
    }

    /**
     * @return the Time Travel Controller.
     */
    public TimeTravelController getTimeTravelController() {
        return timeTravelController;
    }

    /**
     * Returns a LiveData with update events from the app state.
     *
     * @return A LiveData containing an Event containing an UpdateViewModel.
     */
    public LiveData<Event<UpdateViewModel>> getUpdateViewModel() {
        return appState.getUpdateViewModel();
    }

    /**
     * @return The User repository.
     */
    public UserRepository getUserRepository() {
        return userRepository;
    }

    /**
     * Pauses the background asset preloading.
     */
    public void pauseBackgroundTasks() {
        // A load already in flight still completes, but its callback schedules nothing. No new
        // frame starts until resume.
        assetPreloader.pause();
    }

    /**
     * The AssetPreloader is restartable after a pause call.
     */
    public void resumeBackgroundTasks() {
        // Continues from where preloading stopped, not from the first frame.
        assetPreloader.resume();
    }

    /**
     * Set the API Key, Secret and host by reading them from the
     * meta-data of your AndroidManifest.xml:<br/>
     * LIV_API_KEY, LIV_API_SECRET, com.pelvovel.hdcam.host<br/>
     * The package name is used as application Id.
     *
     * @param context The application context.
     */
    public void setApiCredentials(Context context) throws PackageManager.NameNotFoundException {
        // metaData is null when the application declares no meta-data in its manifest, so at least
        // one entry must exist. A missing key makes getString return null, which goes into the
        // client config unchanged.
        PackageItemInfo packageItemInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = packageItemInfo.metaData;
        String apiKey = metaData.getString("LIV_API_KEY");
        String apiSecret = metaData.getString("LIV_API_SECRET");
        String host = metaData.getString("com.pelvovel.hdcam.host");
        String applicationId = context.getPackageName();
        updateClientConfig(apiKey, apiSecret, applicationId, host);
    }

    /**
     * Set your API Key, Secret and application Id.
     *
     * @param apiKey        The API Key.
     * @param apiSecret     The API Secret.
     * @param applicationId The package name.
     * @param sdkEnvironment The environment.
     */
    public void setApiCredentials(String apiKey, String apiSecret, String applicationId, SdkEnvironment sdkEnvironment) {
        // Any value other than DEVELOPMENT, including null, selects the production host.
        String host = (sdkEnvironment == SdkEnvironment.DEVELOPMENT)
                ? "https://qa.backend.example/app"
                : "https://prod.backend.example/app";
        updateClientConfig(apiKey, apiSecret, applicationId, host);
    }

    /**
     * Set the Event Reporter.
     *
     * @param reporter Set the event reporter.
     */
    public void setEventReporter(EventReporter reporter) {
        // Components already holding the previous reporter are not updated. The new reporter gets
        // the current user's id at once.
        this.eventReporter = reporter;
        onUserChanged(userRepository.getUserLiveData().getValue());
    }
}
