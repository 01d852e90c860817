/*
 * Walks the app's start in Robolectric, from the launcher intent to a live camera preview. The
 * launcher resolves to SplashScreen, which must start ActivityCamera and finish itself. The
 * camera's preview must then reach "SHOWING", and its around-me check-in menu must get frame
 * groups. The other tests cover three cases: a saved config cut short, the camera permission taken
 * back while the app is stopped, and camera permission refused at the splash. AppHost is stopped
 * after every test.
 */
package com.pelvovel.goldcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuSheetViewModel;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.checkinmenu.AroundMeCheckinMenu;
import com.pelvovel.goldcamera.context.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


/** The program's start, from the launcher to the camera. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit runs this after each test, even one that failed, so AppHost is stopped before the next
     * test starts it.
     */
    @After
    public void stopHost() {
        AppHost.stop();
    }

    @Test
    public void splashOpensTheCameraWithItsPreviewAndCheckinMenus() throws Exception {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so this checks that the
        // manifest points at SplashScreen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());

        // setup() runs create, start and resume, so the splash must start the camera and finish
        // within these calls.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // Robolectric records started activities instead of launching them; this pops that intent
        // so the camera is built from the same intent and extras.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, next).setup().get();
        assertFalse(camera.isFinishing());
        // The preview reaches "SHOWING" later, so idleUntil keeps checking up to its limit of
        // 20000.
        assertTrue("preview showing", AppHost.idleUntil(() -> "SHOWING".equals(AppHost.previewPhase(camera)), 20000));

        // ViewModelProvider on the camera returns the instance already stored for that activity,
        // so this reads the menu list the camera holds.
        CheckinMenuSheetViewModel sheet = new ViewModelProvider(camera).get(CheckinMenuSheetViewModel.class);
        AroundMeCheckinMenu aroundMe = null;
        // Keeps the last AroundMeCheckinMenu in the list; aroundMe stays null if there is none.
        for (CheckinMenu menu : sheet.getCheckinMenuItems().getValue()) {
            if (menu instanceof AroundMeCheckinMenu) {
                aroundMe = (AroundMeCheckinMenu) menu;
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        AroundMeCheckinMenu menu = aroundMe;
        assertNotNull(menu);
        // The frame sheet arrives later, so this waits until it exists and holds at least one
        // group.
        assertTrue("around-me frames", AppHost.idleUntil(() -> menu.getFrameSheet() != null
                && !menu.getFrameSheet().getGroups().isEmpty(), 20000));
    }

    @Test
    public void aSavedConfigCutShortByAnInterruptedWriteStillOpensTheCameraWithItsPreview() throws Exception {
        // The app keeps the backend's config in a file; a write cut short (the phone switched off) leaves
        // only its start. The app then starts on its default config.
        Application app = RuntimeEnvironment.getApplication();
        // The file the app keeps its saved config in, under the app's files directory.
        File config = new File(app.getFilesDir(), "cameraplus/config/config.json");
        config.getParentFile().mkdirs();
        // Writes only the opening of a JSON object, so the saved file cannot parse as complete
        // JSON.
        Files.write(config.toPath(), "{\"videoConfig\":{".getBytes(StandardCharsets.UTF_8));

        ActivityCamera camera = AppHost.openCamera();
        assertFalse(camera.isFinishing());
        // No idleUntil here: the preview must already be "SHOWING" once openCamera returns.
        assertEquals("SHOWING", AppHost.previewPhase(camera));
    }

    @Test
    public void aCameraPermissionTakenBackWhileAwaySaysTheCameraIsNotAccessibleAndOkClosesIt() throws Exception {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ActivityController<ActivityCamera> camera = Robolectric.buildActivity(ActivityCamera.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertTrue("preview showing",
                AppHost.idleUntil(() -> "SHOWING".equals(AppHost.previewPhase(camera.get())), 20000));

        // The user leaves for the system settings, takes the camera permission back, and returns.
        camera.pause().stop();
        // The permission is taken back while the camera is stopped, so only a check on return can
        // notice it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        camera.restart().resume();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert", alert);
        assertTrue(alert.isShowing());
        // The message is matched in full.
        assertEquals("Camera is not accessible. It may be in use by another app. Please close that app and try again.",
                shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before checking that the camera is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.get().isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionTheIntroStaysOnItsPermissionDialog() throws Exception {
        AppHost.start(Manifest.permission.CAMERA);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Robolectric records the request without a system dialog, so the test must answer it
        // itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // The user says no: the intro explains why, and the camera does not open.
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Pause and resume stand for the system dialog closing; the explaining dialog must still
        // show afterwards.
        splash.pause().resume();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Drains every intent started so far, and none may name ActivityCamera; an intent with no
        // component counts as null.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(ActivityCamera.class.getName(), started.getComponent() == null ? null
                    : started.getComponent().getClassName());
        }
        assertFalse(splash.get().isFinishing());
    }
}
