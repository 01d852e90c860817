package com.pelvovel.goldcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.sdk.aws.AwsClient;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.event.DummyEventReporter;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.sdk.log.SdkLogger;
import com.pelvovel.cameraplus.sdk.permission.PermissionPreferenceKeys;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuSheetViewModel;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuViewModel;
import com.pelvovel.cameraplus.ui.search.SearchCheckinMenu;
import com.pelvovel.cameraplus.ui.search.SearchSuggestionAdapter;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.checkinmenu.AroundMeCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.BottomCheckinMenuViewModel;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.context.SplashScreen;
import com.pelvovel.goldcamera.event.FirebaseAppEventReporter;
import com.pelvovel.goldcamera.gallery.GalleryActivity;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.hdcam.standin.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jobs around the check-in and the app's settings, each from where a user starts it: frames for
 * where the phone is, search by keyword and by what the camera sees, the first run's permissions,
 * the settings screen, the server's update request, feedback, logs, a caller's own credentials, and
 * the analytics and preloading behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinAndSettingsJobsTest {

    /**
     * Static and created once before any test, because the class-wide setup method that builds it
     * is static; the credentials test reads its asked list.
     */
    private static OutsideNetwork outside;
    /**
     * A server a test starts after AppHost.stopBackend, or null. JUnit makes a new instance for
     * each test method, so this starts as null in every test.
     */
    private StandInServer restarted;

    /**
     * The proxy selector has to be in place before any app code opens a connection, so it is
     * installed once before all tests. AppHost.collectCrashes is called once here and paired with
     * AppHost.checkCrashes after each test.
     */
    @BeforeClass
    public static void keepRequestsOnThisMachine() throws IOException {
        outside = new OutsideNetwork();
        AppHost.collectCrashes();
    }

    /**
     * Puts back the default ProxySelector that was saved when OutsideNetwork was built, and closes
     * the refusing socket, which ends its accept loop.
     */
    @AfterClass
    public static void restoreNetwork() throws IOException {
        outside.close();
    }

    /**
     * The asked list is static and shared, so it is emptied here; askedFor and the loop in the
     * credentials test then see only requests made by the current test.
     */
    @Before
    public void freshPhone() {
        outside.asked.clear();
    }

    /**
     * Runs even when a test fails. Crashes are checked only after both the host and any restarted
     * server have been stopped.
     */
    @After
    public void stopHost() {
        AppHost.stop();
        // Only the test that brings the backend back up sets this field.
        if (restarted != null) {
            restarted.stop();
        }
        AppHost.checkCrashes();
    }

    // ---- frames for where I am ----

    @Test
    public void checkinFollowsTheLocationAndRetriesFromThePoorConnectionAlert() throws Exception {
        // openCamera returns only once AppHost reports the preview as SHOWING; get() returns the
        // activity itself.
        ActivityCamera camera = openCamera().get();
        // menu waits until the sheet has check-in menu items, so the first check-in has finished
        // by the time this returns.
        AroundMeCheckinMenu aroundMe = menu(camera, AroundMeCheckinMenu.class);
        // frameNames returns an empty list while the sheet is null, so the condition is simply
        // false until the first sheet arrives.
        assertTrue(AppHost.idleUntil(() -> frameNames(aroundMe.getFrameSheet()).contains("Riverside Morning"), 20000));

        // A fix in Porto moves the check-in there.
        moveTo(41.1407, -8.6110);
        // The earlier frame must be gone, which shows the sheet was replaced rather than added to.
        assertTrue(AppHost.idleUntil(() -> frameNames(aroundMe.getFrameSheet()).contains("Port Wine Red"), 20000));
        assertFalse(frameNames(aroundMe.getFrameSheet()).contains("Riverside Morning"));

        // With the backend unreachable the next fix cannot check in, and the menus say so.
        AppHost.stopBackend();
        // This second fix is the one whose check-in cannot reach the backend.
        moveTo(40.7580, -73.9855);
        // ViewModelProvider with the activity as owner returns the instance the screen already
        // uses, so the test sees the alerts the screen shows.
        BottomCheckinMenuViewModel bottomMenu = new ViewModelProvider(camera).get(BottomCheckinMenuViewModel.class);
        assertTrue(AppHost.idleUntil(() -> poorConnectionShown(bottomMenu), 20000));

        // Porto's places stay listed, the placeholders of the check-in under way after them. A tap on a place
        // selects it and opens its frames in the ribbon.
        List<CheckinMenuCell> cells = bottomMenu.getCells().getValue();
        // cells is read once here. The asserts below compare against these same objects by
        // identity.
        assertTrue(!cells.get(0).isPlaceholder() && cells.get(cells.size() - 1).isPlaceholder());
        // openTab selects the around-me menu, shows the sheet, and returns the menu's page once
        // its fragment has a view.
        ListView places = openTab(camera, aroundMe).findViewById(R.id.menuListView);
        // performItemClick with a null view at position 0 calls the list's item click listener for
        // the first cell, as a tap would.
        places.performItemClick(null, 0, 0);
        // Runs whatever the click posted to the main looper before any state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // == requires the selected cell to be the very object from the list, not an equal copy.
        assertTrue(bottomMenu.getSelectedCell().getValue() == cells.get(0) && cells.get(0).isSelected());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.toggleRibbonButton).getVisibility());
        assertFalse(new ViewModelProvider(camera).get(CheckinMenuSheetViewModel.class).isMenuVisible().getValue());

        // Once it is back, a tap on the alert checks in where the phone is now. A person taps an alert that has
        // stood on screen: the failed attempt (geocode, token refresh, register, each refused) has ended, so the
        // tap is what checks in.
        assertTrue(AppHost.idleUntil(() -> checkinRequest(camera).isComplete() && poorConnectionShown(bottomMenu), 20000));
        // Listens on the port from the manifest's host setting, the address the app is already
        // using, so no app setting has to change.
        restarted = StandInServer.start(backendPort());
        // Calls the handler of the current alert value directly instead of clicking a view.
        bottomMenu.getAlert().getValue().onTapped();
        // Neon Lights belongs to the latest fix, so its appearance shows the retry used that fix
        // and not Porto.
        assertTrue(AppHost.idleUntil(() -> frameNames(aroundMe.getFrameSheet()).contains("Neon Lights"), 20000));
        // After a successful check-in the view model's alert goes back to null.
        assertTrue(AppHost.idleUntil(() -> bottomMenu.getAlert().getValue() == null, 20000));
    }

    // ---- search ----

    @Test
    public void searchingAKeywordShowsItsSuggestionsAndMatchingFrames() throws Exception {
        ActivityCamera camera = openCamera().get();
        // The search tab has to be open so that its fragment creates the search field.
        View search = openSearchTab(camera);
        // This id comes from the cameraplus.ui R class; the app's own views below use the app's R.
        AutoCompleteTextView field = search.findViewById(com.pelvovel.cameraplus.ui.R.id.searchEditText);

        // All three letters are set in one call, so only one suggestion request is due once the
        // delay passes.
        field.setText("tra");
        // Suggestions are asked for 300 ms after the last keystroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The delay only triggers the request. The answer arrives later, hence the extra wait.
        assertTrue(AppHost.idleUntil(() -> field.getAdapter().getCount() > 0, 10000));
        assertEquals("tram", ((SearchSuggestion) field.getAdapter().getItem(0)).getSuggestion());

        field.setText("tram");
        // IME_ACTION_SEARCH is the keyboard's search key, and it submits the text now in the
        // field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Search results are kept in a ThumbnailMenuViewModel under the key generateKey("Search"),
        // apart from any other thumbnail menu on the same activity.
        ThumbnailMenuViewModel results = new ViewModelProvider(camera)
                .get(ThumbnailMenuViewModel.generateKey("Search"), ThumbnailMenuViewModel.class);
        assertTrue(AppHost.idleUntil(() -> frameNames(results.getFrameSheet()).contains("Yellow Tram"), 10000));
        // The sheet is named after the query that produced it.
        assertEquals("tram", results.getFrameSheet().getName());
        // The check-in's frame is absent, so the sheet holds search results rather than the
        // location's frames.
        assertFalse(frameNames(results.getFrameSheet()).contains("Riverside Morning"));
    }

    @Test
    public void deletingALetterWithSearchHistoryShowsTheSuggestionsForWhatIsLeftNotTheHistory() throws Exception {
        ActivityCamera camera = openCamera().get();
        View search = openSearchTab(camera);
        AutoCompleteTextView field = search.findViewById(com.pelvovel.cameraplus.ui.R.id.searchEditText);
        // The cast holds because the field's adapter is the search fragment's
        // SearchSuggestionAdapter. Its item view types tell history rows from suggestion rows.
        SearchSuggestionAdapter suggestions = (SearchSuggestionAdapter) field.getAdapter();

        // A suggestion the user picks goes into the history, which the emptied field shows under its header.
        field.setText("tra");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppHost.idleUntil(() -> suggestions.getCount() > 0, 10000));
        // The user taps the dropdown's first row.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // An empty field is what brings the history up.
        field.setText("");
        // A header at row 0 marks the history list.
        assertTrue("history shown", AppHost.idleUntil(() -> suggestions.getCount() > 0
                && suggestions.getItemViewType(0) == SearchSuggestionAdapter.TYPE_HEADER, 10000));

        // The backend knows nothing for "trams"; taking the "s" back leaves "tram", which it knows.
        field.setText("trams");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Zero rows means neither the history nor the earlier tram suggestions are left showing
        // for the unknown query.
        assertTrue(AppHost.idleUntil(() -> suggestions.getCount() == 0, 10000));
        // delete(4, 5) removes only the trailing s. Unlike setText, this edits the existing
        // Editable, as a backspace does.
        field.getText().delete(4, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppHost.idleUntil(() -> suggestions.getCount() > 0, 10000));
        // The type of row 0 tells the two lists apart: a header here would mean the history is
        // showing.
        assertFalse("the history replaced the suggestions for \"tram\"",
                suggestions.getItemViewType(0) == SearchSuggestionAdapter.TYPE_HEADER);
        assertEquals("tram", suggestions.getItem(0).getSuggestion());
    }

    @Test
    public void smartSearchTurnedOnInSettingsSuggestsFramesForWhatTheCameraSees() throws Exception {
        // The controller is kept so the test can pause and resume the camera around the settings
        // change.
        ActivityController<ActivityCamera> cameraController = openCamera();
        ActivityCamera camera = cameraController.get();
        // Settings opens on top of the camera, and the camera is paused only afterwards, in the
        // order of a screen that covers it.
        ActivityPrivacyPolicy settings = openSettings(camera).get();
        cameraController.pause();
        // The preview state is read by reflection as its class's simple name.
        assertTrue(AppHost.idleUntil(() -> "OffPreviewState".equals(previewState(camera)), 10000));
        // A person's return takes far longer than the camera's close: it ends, resources released, first.
        assertTrue(AppHost.idleUntil(() -> cameraReleased(camera), 10000));
        // The switch is flipped only once the camera is fully released. The resumed camera is the
        // one that must then offer smart search.
        settings.<CompoundButton>findViewById(R.id.smartSearchSwitch).performClick();
        // Settings is finished before the camera resumes, as when the user leaves settings to go
        // back.
        settings.finish();
        cameraController.resume();
        // Both the state class and AppHost's preview phase must report a live photo preview before
        // the search tab is opened.
        assertTrue(AppHost.idleUntil(() -> "PhotoPreviewState".equals(previewState(camera))
                && "SHOWING".equals(AppHost.previewPhase(camera)), 20000));

        // The back camera looks at a blue sky; the labeler calls it "Blue", which the backend knows.
        View search = openSearchTab(camera);
        // The smart search switch on the search page, apart from the settings switch flipped
        // above.
        CompoundButton smartSwitch = search.findViewById(com.pelvovel.cameraplus.ui.R.id.enableSmartSearchSwitch);
        // Waiting until this switch is visible shows that the setting reached the camera.
        assertTrue(AppHost.idleUntil(() -> smartSwitch.getVisibility() == View.VISIBLE, 5000));
        smartSwitch.performClick();
        ThumbnailMenuViewModel results = new ViewModelProvider(camera)
                .get(ThumbnailMenuViewModel.generateKey("Search"), ThumbnailMenuViewModel.class);
        // The frame comes from the backend's answer for the labeler's word, so this wait covers
        // both labelling and the search.
        assertTrue(AppHost.idleUntil(() -> frameNames(results.getFrameSheet()).contains("Polaroid Blue"), 30000));
        assertEquals("Blue", results.getFrameSheet().getName());
    }

    // ---- first run ----

    @Test
    public void firstRunAsksEachPermissionInTurnAndOpensTheCameraWithoutLocation() throws Exception {
        // Unlike the other tests, this one passes AppHost.start a list of permissions: the six
        // this flow deals with.
        AppHost.start(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_MEDIA_LOCATION);
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent starts SplashScreen as a launcher tap would. setup
        // drives it to resumed, after which the first permission request is expected.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

        // The user allows all but the location.
        answer(splash, Manifest.permission.CAMERA, true);
        answer(splash, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // answer checks only the first requested permission, so a request for fine and coarse
        // location together would also pass.
        answer(splash, Manifest.permission.ACCESS_FINE_LOCATION, false);
        answer(splash, Manifest.permission.ACCESS_MEDIA_LOCATION, true);

        // After the last answer, the splash starts the camera.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so Back from the camera cannot return to the
        // intro.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(splash.get().isFinishing());
        SharedPreferences intro = app.getSharedPreferences(PermissionPreferenceKeys.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The flag is expected to be true even though location was denied.
        assertTrue(intro.getBoolean(PermissionPreferenceKeys.LOCATION_PERMISSION, false));
        // -1 is used as the default in both reads so that a missing key fails rather than matches.
        assertEquals(1, intro.getInt(PermissionPreferenceKeys.CAMERA_STATE, -1));
        assertEquals(0, intro.getInt(PermissionPreferenceKeys.LOCATION_STATE, -1));

        // The camera opens all the same, and its menus offer to turn location access on.
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, next).setup().get();
        assertFalse(camera.isFinishing());
        BottomCheckinMenuViewModel bottomMenu = new ViewModelProvider(camera).get(BottomCheckinMenuViewModel.class);
        // With location denied, the bottom menu's alert is expected to be
        // LocationPermissionDenied.
        assertTrue(AppHost.idleUntil(() -> bottomMenu.getAlert().getValue() != null
                && bottomMenu.getAlert().getValue().getAlertType() == AlertType.LocationPermissionDenied, 10000));
    }

    // ---- settings ----

    @Test
    public void settingsTurnTheWatermarkOffAndShowThePrivacyPolicy() throws Exception {
        ActivityCamera camera = openCamera().get();
        // The device id comes from registering with the backend. Waiting for it first makes the
        // version line below predictable.
        assertTrue("registered", AppHost.idleUntil(
                () -> GoldCamera.getInstance().getUserRepository().getUser().getDeviceId() > 0, 20000));
        ActivityPrivacyPolicy settings = openSettings(camera).get();
        int deviceId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
        // The version line is the version name followed by the device id; the version name is
        // 3.2.0 in this run.
        assertEquals("v. 3.2.0, " + deviceId,
                settings.<TextView>findViewById(R.id.textview_version_details).getText().toString());

        CompoundButton watermark = settings.findViewById(R.id.watermarkSwitch);
        // The watermark is on by default.
        assertTrue(watermark.isChecked());
        watermark.performClick();
        assertFalse(GoldCamera.getInstance().getAppState().isShowWatermark());
        // A new AppState over the same context and repository reads the stored value back, so this
        // checks that the setting persists and not just the in-memory flag.
        assertFalse("kept for the next start",
                new AppState(settings, GoldCamera.getInstance().getUserRepository()).isShowWatermark());
        // The reporter's default parameters are strings, so the boolean is compared as the text
        // false.
        assertEquals("false", GoldCamera.getInstance().getPlatform().getEventReporter()
                .getDefaultParameters().getString("show_watermark"));

        // The policy opens in a WebView inside the same screen, not in a new activity.
        settings.findViewById(R.id.textview_privacy_policy).performClick();
        WebView page = settings.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, page.getVisibility());
        // getLastLoadedUrl is Robolectric's record of the last URL passed to loadUrl.
        assertEquals("https://s3.amazonaws.com/cameraplus-prod/privacypolicy.html", shadowOf(page).getLastLoadedUrl());
        // Back closes the page first, then the screen.
        settings.findViewById(R.id.img_ic_back).performClick();
        // INVISIBLE, not GONE, is the state expected after the first Back.
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.img_ic_back).performClick();
        assertTrue(settings.isFinishing());
    }

    // ---- the server asks for an update ----

    @Test
    public void aVersionTheBackendNoLongerSupportsGetsTheMandatoryUpdateDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed version name is set to 2.9.0, below the 3.2.0 the other tests run with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.9.0";
        // The returned controller is not needed; the dialog comes from the start-up that this call
        // drives.
        openCamera();

        // The latest dialog may be null or some other dialog at first, so both its type and
        // whether it is showing are checked.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("TIME TO UPDATE!", shadowOf(dialog).getTitle().toString());
        // Not cancelable, so Back cannot dismiss the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        // Clearing first means the next started activity can only come from the button.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button opens the package's store page through a market URI.
        assertEquals(Uri.parse("market://details?id=com.pelvovel.hdcam"),
                shadowOf(app).getNextStartedActivity().getData());
    }

    // ---- feedback ----

    @Test
    public void feedbackFromTheLaunchedSettingsPopupBecomesAnEmailDraft() throws Exception {
        // apiEnvironment 1 with a key and secret; unlike the credentials test, no bundleId is
        // given.
        Bundle credentials = new Bundle();
        credentials.putInt("apiEnvironment", 1);
        credentials.putString("apiKey", "partner-key");
        credentials.putString("apiSecret", "partner-secret");
        ActivityCamera camera = launch(credentials).get();
        Application app = RuntimeEnvironment.getApplication();
        // The phone has an e-mail app.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        // The chained assignment gives both the activity info and its application info the same
        // package name.
        mail.activityInfo.packageName = mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);

        camera.findViewById(R.id.imagebutton_topbar_launchsettings).performClick();
        // The top bar button opens a PopupWindow, which Robolectric records on the application
        // shadow.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf(app).clearNextStartedActivities();
        // The popup's feedback button starts FeedbackActivity.
        popup.getContentView().findViewById(R.id.button_settings_feedback).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        View content = feedback.findViewById(android.R.id.content);
        // findFirst searches depth-first, so this is the first EditText in layout order, and the
        // Button below is the first button.
        EditText message = findFirst(content, EditText.class);
        message.setText("Love the tram frame");
        findFirst(content, Button.class).performClick();

        // The e-mail intent is wrapped in a chooser and carried as its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent draft = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:"), draft.getData());
        // The body begins with the user's text, and the version appears after it.
        assertTrue(draft.getStringExtra(Intent.EXTRA_TEXT).startsWith("Love the tram frame"));
        assertTrue(draft.getStringExtra(Intent.EXTRA_TEXT).contains("Version 3.2.0"));
        // The feedback screen finishes once it has handed off the draft.
        assertTrue(feedback.isFinishing());
    }

    // ---- logs ----

    @Test
    public void oldLogsAreUploadedToStorageAndFiveTapsMailTodaysLog() throws Exception {
        // Only the host is started, not the splash, so the old log file exists before the splash
        // runs.
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Yesterday's log is still on the phone, and this process has not uploaded yet.
        File yesterday = new File(app.getFilesDir(), "cameraplus/logs/2020-01-01-log.txt");
        // One tab-separated line in the SDK's log format. Its text, yesterday, is searched for
        // after the upload.
        Files.write(yesterday.toPath(), "2020-01-01 10:00:00.000\tD\t1\tCPSDK\tyesterday\n".getBytes(StandardCharsets.UTF_8));
        // lastUploadTime is a static field, so setLong takes null as its target. Zero marks this
        // process as not having uploaded yet.
        Field lastUpload = SdkLogger.class.getDeclaredField("lastUploadTime");
        lastUpload.setAccessible(true);
        lastUpload.setLong(null, 0L);

        Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The file is removed after it is uploaded, so its absence signals that the upload
        // finished.
        assertTrue("uploaded and removed", AppHost.idleUntil(() -> !yesterday.exists(), 20000));
        // No device id yet: the splash screen does not register.
        String stored = fetch(new AwsClient(app).generatePresignedURL(
                "logs/mobile/com.pelvovel.hdcam/0/2020-01-01-log.txt"));
        assertTrue(stored, stored.contains("\tyesterday"));

        // The gallery's hidden button: five quick taps mail today's log with the current check-in.
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The mailed log must end with a check-in, so the test waits for one before the taps.
        assertTrue("checked in", AppHost.idleUntil(() -> GoldCamera.getInstance().getPlatform()
                .getCheckinController().getCheckin().getValue() != null, 20000));
        shadowOf(app).clearNextStartedActivities();
        camera.findViewById(R.id.galleryButton).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The five clicks run back to back with no idling in between, as quick taps.
        for (int tap = 0; tap < 5; tap++) {
            gallery.findViewById(R.id.sendLogsButton).performClick();
        }
        // peek leaves the intent in the queue so that the next line can take it.
        assertTrue(AppHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        // The started intent is a chooser, and the mail intent is its EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("logs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is shared through the app's FileProvider authority, not as a plain file
        // URI.
        assertEquals("com.pelvovel.hdcam.fileprovider", attachment.getAuthority());
        // The attached file is read directly from files/temp/log.txt, not through the content URI.
        String sent = new String(Files.readAllBytes(new File(app.getFilesDir(), "temp/log.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(sent.contains("Current Session: "));
        // The place name of the current check-in must have been written into the attached log.
        assertTrue("ends with the check-in", sent.contains("Riverside Café"));
    }

    // ---- a caller's own credentials ----

    @Test
    public void aCallersDevelopmentCredentialsGoToItsHostAndOpenTheCameraLaunched() throws Exception {
        Bundle credentials = new Bundle();
        // Environment 2 with a bundleId. The requests below go to the qa host, never to the
        // production host.
        credentials.putInt("apiEnvironment", 2);
        credentials.putString("apiKey", "partner-key");
        credentials.putString("apiSecret", "partner-secret");
        credentials.putString("bundleId", "com.partner.camera");
        ActivityCamera camera = launch(credentials).get();

        assertTrue(GoldCamera.getInstance().isCredentialsSet());
        assertTrue(GoldCamera.getInstance().getAppState().isLaunched());
        // The config request goes to the development host with the caller's key; that host is not
        // this machine, so nothing comes back and the menus say the connection is poor.
        assertTrue(AppHost.idleUntil(() -> askedFor("qa.backend.example", "/app/app/config/list", "apikey=partner-key"), 10000));
        BottomCheckinMenuViewModel bottomMenu = new ViewModelProvider(camera).get(BottomCheckinMenuViewModel.class);
        assertTrue(AppHost.idleUntil(() -> poorConnectionShown(bottomMenu), 20000));
        // An empty query string is contained in any query, and a missing query is read as empty,
        // so only the host and path have to match here.
        assertTrue(askedFor("qa.backend.example", "/app/user/register", ""));
        // No recorded request may have gone to the production host.
        for (URI uri : outside.asked) {
            assertFalse(uri.toString(), uri.getHost().equals("prod.backend.example"));
        }

        // Launched mode: the menu sheet is open from the start.
        assertTrue(new ViewModelProvider(camera).get(CheckinMenuSheetViewModel.class).isMenuVisible().getValue());
    }

    // ---- analytics and preloading ----

    @Test
    public void theCameraTagsItsAnalyticsForFirebaseAndPrerendersTheCheckinsFrames() throws Exception {
        ActivityCamera camera = openCamera().get();
        EventReporter reporter = GoldCamera.getInstance().getPlatform().getEventReporter();
        // The camera's reporter is the app's FirebaseAppEventReporter.
        assertTrue(reporter instanceof FirebaseAppEventReporter);
        // Every event the camera sends carries its settings...
        Bundle defaults = reporter.getDefaultParameters();
        assertEquals("Off", defaults.getString("camera_effects"));
        assertEquals("true", defaults.getString("show_watermark"));
        assertEquals("lens_facing_back", defaults.getString("camera_direction"));
        // ...until the user leaves for the gallery, which has no camera.
        camera.findViewById(R.id.galleryButton).performClick();
        assertFalse(defaults.containsKey("camera_direction"));
        assertEquals("true", defaults.getString("show_watermark"));

        // Every frame of the check-in is rendered ahead of use, global and nearby alike.
        File renders = new File(camera.getFilesDir(), "cameraplus/render");
        // Frame ids 101, 201, 202 and 301 are each checked. A file counts once its name starts
        // with f_ and the id and ends in .png.
        assertTrue(AppHost.idleUntil(() -> rendered(renders, 101) && rendered(renders, 201)
                && rendered(renders, 202) && rendered(renders, 301), 30000));

        // A reporter set once the phone is registered gets its device id at once, as a decimal string.
        assertTrue("registered", AppHost.idleUntil(() -> GoldCamera.getInstance().getUserRepository()
                .getUserLiveData().getValue().getDeviceId() > 0, 20000));
        List<String> userIds = new ArrayList<>();
        // userIds is checked right after this call with no waiting, so setUserId must run during
        // setEventReporter.
        GoldCamera.getInstance().getPlatform().setEventReporter(new DummyEventReporter() {
            @Override
            public void setUserId(String userId) {
                userIds.add(userId);
            }
        });
        // Exactly one call, with the device id in decimal: an id of 42 would give the list ["42"].
        assertEquals(Collections.singletonList(Integer.toString(
                GoldCamera.getInstance().getUserRepository().getUser().getDeviceId())), userIds);
    }

    // ---- helpers ----

    /** Launcher → intro → camera with the preview showing; the controller lets a test pause and resume it. */
    private ActivityController<ActivityCamera> openCamera() throws IOException {
        ActivityController<ActivityCamera> camera = launch(null);
        // Throws AssertionError instead of returning false, so callers can use the controller
        // directly.
        if (!AppHost.idleUntil(() -> "SHOWING".equals(AppHost.previewPhase(camera.get())), 20000)) {
            throw new AssertionError("the camera preview did not start");
        }
        return camera;
    }

    /** The camera closed and its thread quit, as the close callback leaves them. */
    private static boolean cameraReleased(ActivityCamera camera) {
        try {
            // Follows previewController, then sharedProperties, then cameraThread, by reflection.
            // A null thread counts as released.
            return AppHost.field(AppHost.field(AppHost.field(camera, "previewController"), "sharedProperties"),
                    "cameraThread") == null;
        } catch (ReflectiveOperationException e) {
            // Turns the checked reflection exception into an AssertionError so the method can be
            // used inside idleUntil lambdas.
            throw new AssertionError(e);
        }
    }

    /** The check-in request whose answer the camera screen waits for. */
    private static CheckinRequest checkinRequest(ActivityCamera camera) {
        try {
            // Reads the private checkinRequest field; the cast fails if the field holds some other
            // type.
            return (CheckinRequest) AppHost.field(camera, "checkinRequest");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A null alert counts as not shown, and so does any alert type other than
     * PoorInternetConnection.
     */
    private static boolean poorConnectionShown(BottomCheckinMenuViewModel bottomMenu) {
        return bottomMenu.getAlert().getValue() != null
                && bottomMenu.getAlert().getValue().getAlertType() == AlertType.PoorInternetConnection;
    }

    /** The camera's preview state, e.g. OffPreviewState once a pause has stopped it. */
    private static String previewState(ActivityCamera camera) {
        try {
            // A null previewState would throw NullPointerException here, not AssertionError.
            return AppHost.field(AppHost.field(camera, "previewController"), "previewState").getClass().getSimpleName();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the host and the app from its launcher, with a caller's extras if any, and opens the camera it leads to. */
    private static ActivityController<ActivityCamera> launch(Bundle extras) throws IOException {
        // The host is started before the splash. With null extras the launcher intent is left as
        // it is, as from the home screen.
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launcher.putExtras(extras);
        }
        // The splash only needs setup. The camera is built from the intent the splash started.
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        return Robolectric.buildActivity(ActivityCamera.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The top bar's settings button, and the screen it opens. */
    private static ActivityController<ActivityPrivacyPolicy> openSettings(ActivityCamera camera) {
        Application app = RuntimeEnvironment.getApplication();
        // Earlier started activities are cleared so that the next one must come from this click.
        shadowOf(app).clearNextStartedActivities();
        camera.findViewById(R.id.settingsButton).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails unless the settings button started ActivityPrivacyPolicy.
        assertEquals(ActivityPrivacyPolicy.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPrivacyPolicy.class, started).setup();
    }

    /** Opens the menu sheet on its Search tab, as the tab does, and returns the search page. */
    private static View openSearchTab(ActivityCamera camera) {
        return openTab(camera, menu(camera, SearchCheckinMenu.class));
    }

    /** Opens the menu sheet on this menu's tab, as the tab does, and returns the menu's page. */
    private static View openTab(ActivityCamera camera, CheckinMenu menu) {
        CheckinMenuSheetViewModel sheet = new ViewModelProvider(camera).get(CheckinMenuSheetViewModel.class);
        // The menu is selected before showMenu, so the sheet opens on this menu's tab.
        sheet.selectCheckinMenu(menu);
        sheet.showMenu();
        // The fragment's view exists only once the sheet has shown it, hence the wait.
        assertTrue(AppHost.idleUntil(() -> menu.getFragment().getView() != null, 5000));
        return menu.getFragment().getView();
    }

    /** One of the camera's menus, once the first check-in has filled them. */
    private static <T extends CheckinMenu> T menu(ActivityCamera camera, Class<T> type) {
        CheckinMenuSheetViewModel sheet = new ViewModelProvider(camera).get(CheckinMenuSheetViewModel.class);
        // Waits up to 20000 ms for the sheet's menu items, which the first check-in fills.
        assertTrue("checked in", AppHost.idleUntil(() -> sheet.getCheckinMenuItems().getValue() != null, 20000));
        // Returns the first item of the requested type, and throws AssertionError when none
        // matches.
        for (CheckinMenu menu : sheet.getCheckinMenuItems().getValue()) {
            if (type.isInstance(menu)) {
                return type.cast(menu);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Collects frame names across every group's point of interest, in order. A null sheet gives an
     * empty list, so callers can poll before any sheet exists.
     */
    private static List<String> frameNames(FrameSheet sheet) {
        List<String> names = new ArrayList<>();
        if (sheet != null) {
            for (FrameGroup group : sheet.getGroups()) {
                for (FrameInfo frame : group.getPointOfInterest().getFrameInfoList()) {
                    names.add(frame.getName());
                }
            }
        }
        return names;
    }

    /** A new fix from the phone's GPS; the app takes fixes no faster than every 5 s, so time passes first. */
    private static void moveTo(double latitude, double longitude) {
        // Six seconds of main looper time pass first, more than the 5 s interval, so the next fix
        // is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 10 metres.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Both the wall clock time and the elapsed realtime are set, so the fix carries current
        // times on both clocks.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to whatever listeners are registered with the shadowed
        // LocationManager.
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * The system's part of a permission prompt: the intro asked for this permission, and the user
     * answers. Allowing storage grants the storage group, read as well as write.
     */
    private static void answer(ActivityController<SplashScreen> splash, String permission, boolean allow) {
        // The last permission request the splash made. It must be the one expected, or the test
        // fails here.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        if (allow) {
            // The grant happens before the result callback, so permission checks made inside the
            // callback already see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        // A single grant result is passed, for the first requested permission.
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Pausing and resuming matches the permission dialog closing over the splash.
        splash.pause().resume();
    }

    /**
     * Pre-order depth-first search: the root itself if it matches, otherwise the first match among
     * the children in order, or null if nothing matches.
     */
    private static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean rendered(File renders, int frameId) {
        // list() returns null while the folder does not exist, and that counts as nothing
        // rendered.
        String[] names = renders.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("f_" + frameId) && name.endsWith(".png")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean askedFor(String host, String path, String query) {
        // Iterating the CopyOnWriteArrayList is safe while select adds to it from other threads.
        for (URI uri : outside.asked) {
            if (host.equals(uri.getHost()) && path.equals(uri.getPath())
                    && (uri.getRawQuery() == null ? "" : uri.getRawQuery()).contains(query)) {
                return true;
            }
        }
        return false;
    }

    private static String fetch(String url) throws IOException {
        // getInputStream throws IOException on an error status, which fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The port of the backend address that the manifest's host setting names. */
    private static int backendPort() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // Uri.getPort returns -1 when the host setting has no explicit port.
        return Uri.parse(metaData.getString("com.pelvovel.hdcam.host")).getPort();
    }

    /**
     * The host's edge of the network: a request for any address but this machine's goes to a local
     * proxy that refuses it (so no request leaves the machine), and is recorded.
     */
    private static final class OutsideNetwork extends ProxySelector {
        /**
         * A CopyOnWriteArrayList because select runs on the app's network threads while tests
         * iterate the list.
         */
        final List<URI> asked = new CopyOnWriteArrayList<>();
        /**
         * Captured during construction, before setDefault replaces it.
         */
        private final ProxySelector previous = ProxySelector.getDefault();
        /**
         * Port 0 picks a free port; the backlog is 50, and the socket is bound only to the
         * loopback address.
         */
        private final ServerSocket refuser = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        OutsideNetwork() throws IOException {
            // A daemon thread, so it never keeps the JVM alive.
            Thread thread = new Thread(this::refuse, "outside network");
            thread.setDaemon(true);
            thread.start();
            // Installed last, once the accept thread is running.
            ProxySelector.setDefault(this);
        }

        private void refuse() {
            // close() makes accept throw. The exception is caught and the loop condition then ends
            // the thread.
            while (!refuser.isClosed()) {
                try (Socket socket = refuser.accept()) {
                    // A two-second read timeout, so a client that never finishes its headers
                    // cannot stall the loop.
                    socket.setSoTimeout(2000);
                    BufferedReader request = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads header lines until the blank line that ends them, or until the stream
                    // ends.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                        // Only the headers are read.
                    }
                    // An empty 403 response, with Connection: close, since the socket closes after
                    // each reply.
                    socket.getOutputStream().write(("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n"
                            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // The next one, or closed.
                }
            }
        }

        @Override
        public List<Proxy> select(URI uri) {
            String host = uri.getHost();
            // A null host, such as an opaque or file URI, and the two loopback names go direct.
            if (host == null || host.equals("127.0.0.1") || host.equals("localhost")) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            // Recorded before the proxy is returned, so even refused requests appear in asked.
            asked.add(uri);
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, refuser.getLocalSocketAddress()));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        void close() throws IOException {
            // The old default is restored first, so no new request is routed to a socket that is
            // closing.
            ProxySelector.setDefault(previous);
            refuser.close();
        }
    }
}
