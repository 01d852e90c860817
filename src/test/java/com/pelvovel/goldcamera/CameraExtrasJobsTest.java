/*
 * Robolectric tests of what the camera screen adds to a capture, driven through the activity's
 * main looper with AppHost.drive. Each test registers the in-memory MediaStoreProvider from
 * CaptureJobsTest, opens the camera and taps through the first-run fragment. Then it acts through
 * helpers: openMenu finds a menu in the horizontal row, pickThumbnail taps a frame on that menu's
 * sheet, and shoot presses the shutter and waits in awaitPhoto. Results are read from the saved
 * JPEG's pixels, its EXIF user comment and the repository's filter ids, or from the repeating
 * CaptureRequest taken reflectively from the session's shadow. Many helpers read private fields by
 * name, so renaming those fields in the app breaks these tests.
 */
package com.pelvovel.goldcamera;

import static com.pelvovel.goldcamera.AppHost.drive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.ar.ARScene;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.fft.FreeFormTextUIMode;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuHorizontalViewModel;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuItem;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuViewModel;
import com.pelvovel.cameraplus.ui.overlay.Overlay;
import com.pelvovel.cameraplus.ui.overlay.OverlayViewModel;
import com.pelvovel.cameraplus.ui.ribbon.ThumbnailRibbonItem;
import com.pelvovel.cameraplus.ui.ribbon.ThumbnailRibbonViewModel;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.ar.ARController;
import com.pelvovel.goldcamera.camera.preview.ARPreviewState;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.camera.preview.SharedProperties;
import com.pelvovel.goldcamera.checkinmenu.ARCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.AroundMeCheckinMenu;
import com.pelvovel.goldcamera.checkinmenu.BottomCheckinMenuViewModel;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.checkinmenu.GlobalCheckinMenu;
import com.pelvovel.goldcamera.fft.FreeFormTextMenu;
import com.pelvovel.goldcamera.onboarding.OnboardingFragment;
import com.pelvovel.goldcamera.root.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What the camera screen adds to a capture: a frame from the check-in menus, an AR lens, the top
 * bar's settings, zoom and focus, and free-form text. Each test starts at the camera, as a user
 * sees it after the first-run tour, and reads the result from the saved photo or from the
 * requests the camera was sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraExtrasJobsTest {
    /**
     * Set fresh by openCamera before each test; every helper finds views and view models through
     * it.
     */
    private ActivityCamera camera;

    @Before
    public void openCamera() throws Exception {
        // Registered before the camera opens, so the app's MediaStore inserts and reads reach this
        // in-memory provider and the saved photo can be read back.
        Robolectric.setupContentProvider(CaptureJobsTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        camera = AppHost.openCamera();
        // The first start shows a tour over the screen; the user taps through it.
        for (int taps = 0; tour() != null && taps < 5; taps++) {
            tour().getView().performClick();
            // The condition never holds, so this call only lets the screen run for up to 100 ms
            // after each tap.
            drive(() -> false, 100);
        }
        // The loop can end with the tour still up after five taps, so its removal is checked
        // separately, with up to 5 s to finish.
        assertTrue("tour over", drive(() -> tour() == null, 5000));
    }

    @After
    public void stopHost() {
        // Shuts the host down after each test, so the next test starts from a new camera.
        AppHost.stop();
    }

    @Test
    public void aTrendingStickerFrameIsCompositedIntoThePhotoAndTagged() throws Exception {
        // "Trending" is the key of that page's thumbnail view model; "103" is the frame id to tap.
        pickThumbnail(openMenu(GlobalCheckinMenu.class), "Trending", "103");
        OverlayViewModel overlays = new ViewModelProvider(camera).get(OverlayViewModel.class);
        // The frame must be in the overlay before the shutter is pressed, or the photo would be
        // saved without it; the returned overlay itself is not used.
        await("frame shown", () -> {
            Overlay overlay = overlays.getOverlay().getValue();
            return overlay != null && "103".equals(overlay.getFrameItem().getId()) ? overlay : null;
        });

        MediaItem photo = shoot();
        Bitmap saved = decode(photo);
        // The frame's yellow band (stand-in art: its bottom sixth) and its sticker, a yellow disc
        // put at the frame's top left, over the made-up blue sky.
        for (int x : new int[] {20, 540, 1060}) {
            assertColour(0xFDD835, saved.getPixel(x, saved.getHeight() - 20));
        }
        // Near the top left, where the sticker disc sits.
        assertColour(0xFDD835, saved.getPixel(288, 288));
        // The sky must stay visible outside the frame's art: its blue has to exceed its red by
        // more than 60.
        int sky = saved.getPixel(30, 1100);
        assertTrue(Integer.toHexString(sky), Color.blue(sky) > Color.red(sky) + 60);
        // ExifMetadata is parsed from the JPEG's user-comment tag, so the frame id and name must
        // survive into the file.
        assertEquals(103, exif(photo).getFrameId());
        assertEquals("Sunglasses", exif(photo).getFrameName());
        // The stored media entity must list exactly one filter id, the frame's.
        assertEquals(Arrays.asList("103"), filterIds(photo));
    }

    // A place's frame from Around Me frames the whole photo, with the place's name in it.
    @Test
    public void aPlacesFrameFromAroundMeRunsAlongAllFourEdgesOfThePhoto() throws Exception {
        // The returned menu is not needed here; opening it makes the Around Me list fill
        // BottomCheckinMenuViewModel.
        openMenu(AroundMeCheckinMenu.class);
        BottomCheckinMenuViewModel places = new ViewModelProvider(camera).get(BottomCheckinMenuViewModel.class);
        // The index of the first real cell with that title; placeholder cells are skipped even
        // when a title matches.
        int cell = await("Riverside Café", () -> {
            List<CheckinMenuCell> cells = places.getCells().getValue();
            for (int i = 0; cells != null && i < cells.size(); i++) {
                if (!cells.get(i).isPlaceholder() && "Riverside Café".equals(cells.get(i).getTitle())) {
                    return i;
                }
            }
            return null;
        });
        ListView list = camera.findViewById(R.id.menuListView);
        // The cell index is passed as both the position and the row id; the view argument is null.
        list.performItemClick(null, cell, cell);
        ThumbnailRibbonViewModel ribbon = new ViewModelProvider(camera).get(ThumbnailRibbonViewModel.class);
        RecyclerView strip = camera.findViewById(R.id.thumbnailRecyclerView);
        // Only children that are laid out can be tapped, so each child's adapter position is
        // mapped back to the ribbon's items to find frame 201.
        View thumbnail = await("Riverside Morning in the ribbon", () -> {
            List<ThumbnailRibbonItem> items = ribbon.getThumbnailItems().getValue();
            for (int i = 0; items != null && i < strip.getChildCount(); i++) {
                int position = strip.getChildAdapterPosition(strip.getChildAt(i));
                if (position >= 0 && position < items.size() && "201".equals(items.get(position).getFrameItem().getId())) {
                    return strip.getChildAt(i).findViewById(R.id.thumbnailImageView);
                }
            }
            return null;
        });
        // performClick returns true only when a click listener handled the tap.
        assertTrue(thumbnail.performClick());
        OverlayViewModel overlays = new ViewModelProvider(camera).get(OverlayViewModel.class);
        // The probe answers null rather than false, because await stops on any non-null value and
        // a Boolean false would end the wait at once.
        await("frame shown", () -> overlays.getOverlay().getValue() != null
                && "201".equals(overlays.getOverlay().getValue().getFrameItem().getId()) ? true : null);

        MediaItem photo = shoot();
        Bitmap saved = decode(photo);
        // The stand-in's frame: a brown border a 17th of the width wide, over the made-up scene.
        for (int[] edge : new int[][] {{10, 720}, {1070, 720}, {540, 10}, {540, 1430}, {10, 10}, {1070, 1430}}) {
            assertColour(0x6D4C41, saved.getPixel(edge[0], edge[1]));
        }
        // A point inside the border must still show the blue sky.
        int sky = saved.getPixel(540, 200);
        assertTrue(Integer.toHexString(sky), Color.blue(sky) > Color.red(sky) + 60);
        // The place's name, in white, low in the frame.
        int white = 0;
        // The name band is sampled every 2 px: 50 rows by 340 columns, 17000 samples in all. More
        // than 200 of them must be white, with red and blue both above 230.
        for (int y = 1220; y < 1320; y += 2) {
            for (int x = 200; x < 880; x += 2) {
                white += Color.red(saved.getPixel(x, y)) > 230 && Color.blue(saved.getPixel(x, y)) > 230 ? 1 : 0;
            }
        }
        assertTrue("name pixels: " + white, white > 200);
        // The frame name read from EXIF is the tapped frame's title, not the place's name.
        assertEquals("Riverside Morning", exif(photo).getFrameName());
    }

    @Test
    public void anArLensRunsInDeepArOnTheFrontCameraAndItsScreenshotIsSaved() throws Exception {
        // The AR menu's sheet uses the "AR" view-model key; frame 901 is the lens.
        pickThumbnail(openMenu(ARCheckinMenu.class), "AR", "901");
        // mStage is read reflectively and turned into a string, so the check works whether it is
        // an enum or a string, and a null stage never matches.
        assertTrue("AR preview", drive(() -> previewState() instanceof ARPreviewState
                && "SHOWING".equals(String.valueOf(field(previewState(), "mStage"))), 20000));
        // The controller's DeepAR object keeps its loaded effects in a private map; the lens
        // counts as loaded once that map has an entry under "0".
        ARController ar = (ARController) field(camera, "arController");
        Map<?, ?> effects = (Map<?, ?>) field(ar.getDeepAR(), "effects");
        String effect = await("lens loaded", () -> (String) effects.get("0"));
        // The entry must be a path to an existing file ending in effect.deepar.
        assertTrue(effect, effect.endsWith("effect.deepar") && new File(effect).isFile());
        // The AR lens switches the preview to the front camera.
        assertTrue(previewController().getPreviewConfig().isFrontFacing());
        // The effect button is disabled while AR is on.
        assertFalse("effects off in AR", camera.findViewById(R.id.effectButton).isEnabled());

        MediaItem photo = shoot();
        Bitmap saved = decode(photo);
        // The front camera's orange wall, as the DeepAR stand-in rendered it.
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4);
        // The saved image must show the front scene: red above blue by more than 60.
        assertTrue("front scene", Color.red(centre) > Color.blue(centre) + 60);
        // Even AR screenshots carry the host's fixed location, within 0.001 degrees.
        assertEquals(AppHost.LATITUDE, photo.getGeoLocation().getLatitude(), 0.001);
    }

    @Test
    public void anArLensWhoseSceneListsNoAssetsStillReportsItsSceneLoaded() throws Exception {
        openMenu(ARCheckinMenu.class);
        // Same key as pickThumbnail uses for the AR page, so this is the view model the sheet
        // fills.
        ThumbnailMenuViewModel thumbnails = new ViewModelProvider(camera)
                .get(ThumbnailMenuViewModel.generateKey("AR"), ThumbnailMenuViewModel.class);
        // Headers carry no frame, so they are skipped before the id is compared.
        FrameInfo lens = await("Party Mask in the AR menu", () -> {
            List<ThumbnailMenuItem> items = thumbnails.getItems().getValue();
            for (int i = 0; items != null && i < items.size(); i++) {
                if (!items.get(i).isHeader() && "901".equals(items.get(i).getFrameItem().getId())) {
                    return items.get(i).getFrameItem().getFrameInfo();
                }
            }
            return null;
        });
        // The asset preloader has saved the lens's scene by now, and a saved scene is used as it
        // is: once that is done, its files go, so the scene info is asked for again.
        File saved = new File(camera.getFilesDir(), "cameraplus/ar-asset/scene_901");
        // list() is null while the directory does not exist, so the wait also covers the preloader
        // not having started.
        File[] files = await("lens preloaded", () -> saved.list() != null && saved.list().length > 0
                ? saved.listFiles() : null);
        // Each delete is asserted; a file that cannot be deleted would leave a saved scene that is
        // used as it is.
        for (File file : files) {
            assertTrue(file.delete());
        }
        // The backend's scene info for the lens now names no assets.
        @SuppressWarnings("unchecked")
        Map<String, byte[]> storage = (Map<String, byte[]>) field(
                ReflectionHelpers.getStaticField(AppHost.class, "server"), "uploads");
        // This overwrites the lens's scene info with a body whose asset list is empty.
        storage.put("retailers/900/901/frames/901_scene_info.json",
                "{\"assets\":[]}".getBytes(StandardCharsets.UTF_8));

        // The AR preview and the asset preloader wait for this answer before they go on.
        BlockingQueue<Resource<ARScene>> answers = new LinkedBlockingQueue<>();
        // Asked for directly through the platform's repository, so the result is checked without
        // going through the screen.
        GoldCamera.getInstance().getPlatform().getARAssetRepository().loadScene(lens, false, answers::add);
        Resource<ARScene> scene = await("scene loaded", answers::poll);
        // An empty asset list must still count as success, with a scene whose assets are empty.
        assertEquals(Resource.Status.SUCCESS, scene.getStatus());
        assertTrue(scene.getData().getAssets().isEmpty());
    }

    @Test
    public void flashHdrModeEffectAndTimerReachTheCamera() throws Exception {
        // One tap on flash sets auto-exposure to always-flash in the running repeating request.
        click(R.id.flashButton);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));
        click(R.id.hdrButton);
        // HDR is carried as a scene mode.
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_HDR, (int) preview().get(CaptureRequest.CONTROL_SCENE_MODE));
        pickInDialog(R.id.modeButton, "Night");
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_NIGHT, (int) preview().get(CaptureRequest.CONTROL_SCENE_MODE));
        // Choosing Night changes the scene mode and also switches the control mode to use the
        // scene mode.
        assertEquals(CaptureRequest.CONTROL_MODE_USE_SCENE_MODE, (int) preview().get(CaptureRequest.CONTROL_MODE));
        pickInDialog(R.id.effectButton, "Mono");
        // Mono from the effect dialog becomes the request's colour effect.
        assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_MONO, (int) preview().get(CaptureRequest.CONTROL_EFFECT_MODE));

        click(R.id.timerButton);
        // Taken from the looper's clock just before the shutter, so the wait below is measured on
        // the same clock the timer uses.
        long pressed = SystemClock.uptimeMillis();
        click(R.id.cameraButton);
        TextSwitcher countdown = camera.findViewById(R.id.textSwitcherCameraTimer);
        // Right after the shutter, the countdown's current view reads "2".
        assertEquals("2", ((TextView) countdown.getCurrentView()).getText().toString());
        MediaItem photo = awaitPhoto();
        // At least 2000 ms of uptime must pass between the shutter press and the saved photo.
        assertTrue("two-second timer", SystemClock.uptimeMillis() - pressed >= 2000);
        // The camera applies the colour effect: the sky comes out grey.
        int centre = decode(photo).getPixel(540, 720);
        // Mono makes the centre's red and blue differ by less than 12.
        assertTrue(Integer.toHexString(centre), Math.abs(Color.red(centre) - Color.blue(centre)) < 12);
    }

    @Test
    public void pinchZoomsAndATapFocusesThePreview() throws Exception {
        View preview = camera.findViewById(R.id.drawingViewCameraUtil);
        int[] at = new int[2];
        // Window coordinates, because the touch events are dispatched to the activity, not to the
        // view.
        preview.getLocationInWindow(at);
        float x = at[0] + preview.getWidth() / 2f;
        float y = at[1] + preview.getHeight() / 2f;
        // Two fingers move from 100 to 200 px apart: 2x, the centred half of the 4032x3024 array.
        touch(MotionEvent.ACTION_DOWN, x - 50, y, 1);
        // Pointer index 1 is shifted into the action, so this is the second finger's down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, 2);
        touch(MotionEvent.ACTION_MOVE, x - 100, y, 2);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, 2);
        touch(MotionEvent.ACTION_UP, x - 100, y, 1);
        // Half of 4032×3024 is 2016×1512, centred: left (4032−2016)/2 = 1008, top (3024−1512)/2 =
        // 756, right 3024, bottom 2268.
        Rect crop = new Rect(1008, 756, 3024, 2268);
        assertEquals(crop, preview().get(CaptureRequest.SCALER_CROP_REGION));

        // A single-finger tap at the centre.
        touch(MotionEvent.ACTION_DOWN, x, y, 1);
        touch(MotionEvent.ACTION_UP, x, y, 1);
        MeteringRectangle[] regions = preview().get(CaptureRequest.CONTROL_AF_REGIONS);
        assertEquals(1, regions.length);
        // A square of a tenth of the crop's short side, at its centre.
        Rect focus = regions[0].getRect();
        assertEquals(152, focus.width());
        // The region's centre must lie within 2 px of the crop's centre (2016, 1512).
        assertTrue(focus.toString(), Math.abs(focus.centerX() - crop.centerX()) <= 2
                && Math.abs(focus.centerY() - crop.centerY()) <= 2);
        // The tap switches autofocus to AUTO and leaves the zoom crop as it was.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) preview().get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(crop, preview().get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void typedTextIsBurnedIntoThePhoto() throws Exception {
        // For this menu the tap opens the text editor instead of a sheet.
        openMenu(FreeFormTextMenu.class);
        OverlayViewModel overlays = new ViewModelProvider(camera).get(OverlayViewModel.class);
        EditText editor = camera.findViewById(R.id.editText);
        // Both conditions are needed: the UI mode says EDIT, and the EditText is actually on
        // screen to type into.
        assertTrue("editing", drive(() -> overlays.getShowFreeFormTextUI().getValue() == FreeFormTextUIMode.EDIT
                && editor.isShown(), 5000));
        editor.setText("HELLO LISBON");
        // Done hands the typed text on.
        click(R.id.buttonDone);
        // The editor hands the text to the sticker and the formatting controls take over.
        assertTrue("formatting", drive(() -> overlays.getShowFreeFormTextUI().getValue() == FreeFormTextUIMode.FORMATTING
                && "HELLO LISBON".equals(overlays.getFreeFormTextLayerLiveData().getValue().getText()), 5000));

        MediaItem photo = shoot();
        Bitmap saved = decode(photo);
        // Neither the sky nor the sun is white: white pixels are the text's.
        int white = 0;
        for (int py = 0; py < saved.getHeight(); py += 2) {
            for (int px = 0; px < saved.getWidth(); px += 2) {
                int p = saved.getPixel(px, py);
                if (Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p))) > 235) {
                    white++;
                }
            }
        }
        assertTrue("text pixels: " + white, white > 500);
        // The text layer is stored under its own filter id, "-102", and no frame id appears beside
        // it.
        assertEquals(Arrays.asList("-102"), filterIds(photo));
    }

    // ---- what the user does ----

    private Fragment tour() {
        // Looked up by a tag equal to the fragment class's name; null once the tour has gone.
        return camera.getSupportFragmentManager().findFragmentByTag(
                OnboardingFragment.class.getName());
    }

    private void click(int id) {
        // The click must be handled by a listener. The 50 ms drive that follows lets the screen
        // react before the next step.
        assertTrue(camera.findViewById(id).performClick());
        drive(() -> false, 50);
    }

    /** Taps a menu in the row over the bottom bar; the sheet opens on it, or the text editor for text. */
    @SuppressWarnings("unchecked")
    private <T extends CheckinMenu> T openMenu(Class<T> kind) {
        // The activity-scoped view model that holds the list shown in the menu row.
        CheckinMenuHorizontalViewModel row = new ViewModelProvider(camera).get(CheckinMenuHorizontalViewModel.class);
        RecyclerView strip = camera.findViewById(R.id.checkinMenuRecyclerView);
        // Only laid-out children can be tapped. The first child whose adapter item is an instance
        // of kind is returned.
        View item = await(kind.getSimpleName() + " in the menu row", () -> {
            List<CheckinMenu> menus = row.getCheckinMenuItems().getValue();
            for (int i = 0; menus != null && i < strip.getChildCount(); i++) {
                int position = strip.getChildAdapterPosition(strip.getChildAt(i));
                if (position >= 0 && kind.isInstance(menus.get(position))) {
                    return strip.getChildAt(i);
                }
            }
            return null;
        });
        // The menu object is read back from the adapter position of the found child, so the
        // returned menu is the one tapped.
        CheckinMenu menu = row.getCheckinMenuItems().getValue().get(strip.getChildAdapterPosition(item));
        assertTrue(item.performClick());
        drive(() -> false, 100);
        // The cast holds because the item passed kind.isInstance when it was found.
        return (T) menu;
    }

    /** Taps the thumbnail of a frame on the sheet's page of a menu (its view models go by the key). */
    private void pickThumbnail(CheckinMenu menu, String key, String frameId) {
        // The key picks the view model for one menu's page; each page has its own.
        ThumbnailMenuViewModel thumbnails = new ViewModelProvider(camera)
                .get(ThumbnailMenuViewModel.generateKey(key), ThumbnailMenuViewModel.class);
        View thumbnail = await("thumbnail " + frameId, () -> {
            // The page's view is null until the menu's fragment has been created, so the grid is
            // looked for on every probe.
            View page = menu.getFragment().getView();
            RecyclerView grid = page == null ? null : page.findViewById(R.id.thumbnailRecyclerView);
            List<ThumbnailMenuItem> items = thumbnails.getItems().getValue();
            for (int i = 0; grid != null && items != null && i < grid.getChildCount(); i++) {
                int position = grid.getChildAdapterPosition(grid.getChildAt(i));
                // The position is bounds-checked against the items, and headers are skipped
                // because they have no frame.
                if (position >= 0 && position < items.size() && !items.get(position).isHeader()
                        && frameId.equals(items.get(position).getFrameItem().getId())) {
                    return grid.getChildAt(i).findViewById(R.id.thumbnailImageView);
                }
            }
            return null;
        });
        assertTrue(thumbnail.performClick());
        drive(() -> false, 100);
    }

    private void pickInDialog(int button, String choice) {
        click(button);
        // The dialog the button just opened is the latest one the shadow recorded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // On failure the message lists the dialog's items.
        assertTrue(items + "", items.contains(choice));
        // Clicks by index, so the choice must match an item's text exactly.
        shadowOf(dialog).clickOnItem(items.indexOf(choice));
        drive(() -> false, 50);
    }

    private void touch(int action, float x, float y, int fingers) {
        // One pointer per finger, with ids 0..fingers−1; every pointer shares the same y.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        View preview = camera.findViewById(R.id.drawingViewCameraUtil);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // The centre is recomputed here, so callers pass only the first finger's x.
        float centreX = at[0] + preview.getWidth() / 2f;
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The second finger mirrors the first about the preview's centre.
            coords[i].x = i == 0 ? x : 2 * centreX - x;
            coords[i].y = y;
        }
        // Down time and event time are both now, so each event stands alone as far as its
        // timestamps go.
        long now = SystemClock.uptimeMillis();
        // The arguments after the coords are meta state, button state, x and y precision 1, device
        // id, edge flags, source and flags.
        camera.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0));
        // Lets the view handle the event before the next one is sent.
        drive(() -> false, 20);
    }

    /** Presses the shutter and returns the photo once it is in the gallery. */
    private MediaItem shoot() {
        // Presses the shutter via click, which also drives 50 ms, and then waits for the gallery.
        click(R.id.cameraButton);
        return awaitPhoto();
    }

    private MediaItem awaitPhoto() {
        // A one-element array, so the lambda can hand out the item it finds.
        MediaItem[] found = new MediaItem[1];
        assertTrue("photo saved", drive(() -> {
            List<MediaItem> media = CameraPlusUI.getMediaRepository().getMediaItems().getValue();
            // A list that has not been posted yet counts as empty. The first PHOTO in list order
            // is taken.
            for (MediaItem item : media == null ? List.<MediaItem>of() : media) {
                if (item.getMediaType() == MediaItem.Type.PHOTO) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        }, 60000));
        // The gallery can list the photo before saving is done; the blocking view returns to GONE
        // when the save finishes, up to 20 s later.
        View blocking = camera.findViewById(R.id.recordingBlockingView);
        assertTrue("save finished", drive(() -> blocking.getVisibility() == View.GONE, 20000));
        return found[0];
    }

    // ---- what the app made ----

    private PreviewController previewController() {
        // Private field of the activity, read by name.
        return (PreviewController) field(camera, "previewController");
    }

    private Object previewState() {
        // The current state object of the preview controller, whose class tells which preview is
        // running.
        return field(previewController(), "previewState");
    }

    private static Object field(Object owner, String name) {
        try {
            // Reflective failures become AssertionErrors, so probes and lambdas can call this
            // without declaring checked exceptions.
            return AppHost.field(owner, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The repeating request the camera (stand-in session) is running now. */
    private CaptureRequest preview() {
        // Follows shared properties to the session controller and then its capture session.
        SharedProperties properties = (SharedProperties) field(previewController(), "sharedProperties");
        // The session's shadow keeps the last repeating request in a private field; null means no
        // preview is running.
        Object repeating = field(Shadow.extract(properties.getSessionController().getSession()), "repeating");
        assertNotNull("preview running", repeating);
        // The CaptureRequest itself sits in the holder's "request" field.
        return (CaptureRequest) field(repeating, "request");
    }

    private Bitmap decode(MediaItem photo) throws Exception {
        // The stream is read through the content resolver, so it reaches the registered provider,
        // and it is closed after decoding.
        try (InputStream in = camera.getContentResolver().openInputStream(photo.getContentUri())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null when the bytes are not an image.
            assertNotNull(bitmap);
            return bitmap;
        }
    }

    private ExifMetadata exif(MediaItem photo) throws Exception {
        try (InputStream in = camera.getContentResolver().openInputStream(photo.getContentUri())) {
            // The app's metadata is kept as a serialized string in the EXIF user-comment tag.
            ExifMetadata metadata = ExifMetadata.deserialize(
                    new ExifInterface(in).getAttribute(ExifInterface.TAG_USER_COMMENT));
            assertNotNull(metadata);
            return metadata;
        }
    }

    private static List<String> filterIds(MediaItem photo) {
        // The stored media entity is read by the gallery item's id from the platform's repository.
        return GoldCamera.getInstance().getPlatform().getMediaRepository().getMediaEntity(photo.getId()).getFilterIds();
    }

    private static void assertColour(int rgb, int pixel) {
        // Each channel must differ from the expected one by less than 24. For example, 0x6D4C41
        // splits into 109, 76 and 65, so a pixel with red 120 passes and one with red 135 fails.
        int tolerance = 24;
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - ((rgb >> 16) & 0xff)) < tolerance
                && Math.abs(Color.green(pixel) - ((rgb >> 8) & 0xff)) < tolerance
                && Math.abs(Color.blue(pixel) - (rgb & 0xff)) < tolerance);
    }

    // ---- time ----

    private interface Probe<T> {
        /**
         * May throw, so probes can call reflective or I/O code directly.
         */
        T get() throws Exception;
    }

    /** Drives the screen until the probe finds something, and returns it. */
    private static <T> T await(String what, Probe<T> probe) {
        // A one-element holder, so the lambda can hand its last answer out to the caller.
        Object[] found = new Object[1];
        assertTrue(what, drive(() -> {
            try {
                found[0] = probe.get();
            } catch (Exception e) {
                // A probe's exception fails the test at once instead of being retried.
                throw new AssertionError(e);
            }
            // Any non-null answer ends the wait, including false or an empty collection.
            return found[0] != null;
        }, 30000));
        @SuppressWarnings("unchecked")
        T result = (T) found[0];
        return result;
    }
}
