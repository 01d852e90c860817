/*
 * Checks that camera settings chosen in the UI end up as the right keys in a camera2 capture
 * request. Each check builds a PreviewConfig, passes it through request(), which runs
 * PreviewUtil.applyCaptureSettings on a fresh CaptureRequest.Builder, and then reads the keys
 * back. The flash test clicks a real FlashController's ImageButton and maps its state to a
 * FlashState before building each request. The builder test covers the config's starting values,
 * its copy constructor, and how effect, scene mode, HDR, zoom and a metering rectangle become
 * request keys. The last test checks the name maps that decide which effects and modes the dialogs
 * offer.
 */
package com.pelvovel.goldcamera.camera.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;
import android.view.Surface;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.cameratopbar.FlashController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;

/**
 * Camera settings from the top bar and the dialogs, through PreviewConfig into the capture
 * requests PreviewUtil builds (photo requests lock focus, video ones do not).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureSettingsTest {

    /**
     * A new config on each call, so a test that changes one cannot affect another. The values
     * match what builderStartsNeutralAndCopiesEverything reads back: back camera, 1080x1440 photo,
     * 1920x1080 video, 30 fps, AUTO flash, bitrate 6_000_000.
     */
    private static PreviewConfig baseConfig() {
        return new PreviewConfig.Builder(false, new Size(1080, 1440), new Size(1920, 1080),
                Surface.ROTATION_0, 30, FlashState.AUTO, 6_000_000).build();
    }

    /**
     * Builds a request builder through reflection, because there is no camera device here to hand
     * one out. The builder starts with empty metadata, so every key read later was set by
     * applyCaptureSettings. The photo flag picks photo or video handling, for example
     * continuous-picture versus continuous-video focus.
     */
    private static CaptureRequest.Builder request(PreviewConfig config, boolean photo) throws Exception {
        // A new, empty metadata store for the builder to write its keys into.
        Class<?> metadata = Class.forName("android.hardware.camera2.impl.CameraMetadataNative");
        CaptureRequest.Builder builder = ReflectionHelpers.callConstructor(CaptureRequest.Builder.class,
                ClassParameter.from(metadata, metadata.newInstance()),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, -1),
                ClassParameter.from(String.class, "0"),
                ClassParameter.from(Set.class, null));
        PreviewUtil.applyCaptureSettings(builder, config, photo);
        return builder;
    }

    /** The same mapping ActivityCamera.onFlashStateChanged makes. */
    private static FlashState toFlashState(FlashController.State state) {
        // Any state other than AUTO or ON maps to OFF.
        return state == FlashController.State.AUTO ? FlashState.AUTO
                : state == FlashController.State.ON ? FlashState.ON : FlashState.OFF;
    }

    /**
     * The click has to come first, because it advances the controller's state, and that new state
     * is what goes into the request. Only the flash differs from baseConfig, so each request shows
     * just the effect of the tap.
     */
    private static CaptureRequest.Builder tapFlash(ImageButton button, FlashController flash,
                                                   boolean photo) throws Exception {
        button.performClick();
        return request(new PreviewConfig.Builder(baseConfig())
                .setFlashState(toFlashState(flash.getCurrentState())).build(), photo);
    }

    @Test
    public void flashCyclesPerModeIntoTheRequests() throws Exception {
        // FlashController gets a real ImageButton, because its state changes through performClick.
        Application app = RuntimeEnvironment.getApplication();
        ImageButton button = new ImageButton(app);
        FlashController flash = new FlashController(button, app);
        assertEquals(FlashController.State.AUTO, flash.getCurrentState());
        // With AUTO, the untouched base config asks auto exposure for automatic flash.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH,
                (int) request(baseConfig(), true).get(CaptureRequest.CONTROL_AE_MODE));

        // Photo: AUTO -> ON -> OFF -> AUTO; ON fires the flash through AE.
        CaptureRequest.Builder on = tapFlash(button, flash, true);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) on.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) on.get(CaptureRequest.FLASH_MODE));
        CaptureRequest.Builder off = tapFlash(button, flash, true);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) off.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) off.get(CaptureRequest.FLASH_MODE));
        CaptureRequest.Builder auto = tapFlash(button, flash, true);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) auto.get(CaptureRequest.CONTROL_AE_MODE));

        // Video has no AUTO: it becomes OFF, then taps go ON <-> OFF, and ON is a torch.
        flash.setModes(CaptureMode.Video, false);
        // Switching to video turns the photo choice AUTO into OFF, since video has no AUTO.
        assertEquals(FlashController.State.OFF, flash.getCurrentState());
        // photo is false here, so the request is built the video way, where ON becomes a torch
        // rather than an AE-fired flash.
        CaptureRequest.Builder torch = tapFlash(button, flash, false);
        assertEquals(FlashController.State.ON, flash.getCurrentState());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) torch.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) torch.get(CaptureRequest.FLASH_MODE));
        CaptureRequest.Builder dark = tapFlash(button, flash, false);
        assertEquals(FlashController.State.OFF, flash.getCurrentState());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) dark.get(CaptureRequest.FLASH_MODE));

        // Back in photo mode the photo choice (AUTO) returns.
        flash.setModes(CaptureMode.Photo, false);
        // Going back to photo mode brings back the photo-mode state, AUTO, even though video left
        // it at OFF.
        assertEquals(FlashController.State.AUTO, flash.getCurrentState());
    }

    @Test
    public void builderStartsNeutralAndCopiesEverything() throws Exception {
        // These starting values are also the ones the neutral request below is built from.
        PreviewConfig config = baseConfig();
        assertFalse(config.isFrontFacing());
        assertEquals(new Size(1080, 1440), config.getPhotoSize());
        assertEquals(new Size(1920, 1080), config.getVideoSize());
        assertEquals(30, config.getFps());
        assertEquals(6_000_000, config.getBitrate());
        assertEquals(CameraMetadata.CONTROL_EFFECT_MODE_OFF, config.getEffect());
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_DISABLED, config.getMode());
        assertFalse(config.isEnableHdr());
        assertNull(config.getZoomRect());
        assertNull(config.getMeteringRectangle());

        // A neutral config asks for continuous focus, no effect, no scene mode, no crop.
        CaptureRequest.Builder neutral = request(config, true);
        // When no scene mode is chosen, CONTROL_MODE stays AUTO.
        assertEquals(CameraMetadata.CONTROL_MODE_AUTO, (int) neutral.get(CaptureRequest.CONTROL_MODE));
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) neutral.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CameraMetadata.CONTROL_EFFECT_MODE_OFF, (int) neutral.get(CaptureRequest.CONTROL_EFFECT_MODE));
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_DISABLED, (int) neutral.get(CaptureRequest.CONTROL_SCENE_MODE));
        // A null zoom rect leaves SCALER_CROP_REGION unset instead of writing an empty crop.
        assertNull(neutral.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                (int) request(config, false).get(CaptureRequest.CONTROL_AF_MODE));

        // A crop from x 1000 to 3000 and y 750 to 2250; it reaches the request as the crop region
        // unchanged.
        Rect zoom = new Rect(1000, 750, 3000, 2250);
        // A 300x300 region whose corner is at (100, 200), given full metering weight.
        MeteringRectangle focus = new MeteringRectangle(100, 200, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX);
        PreviewConfig changed = new PreviewConfig.Builder(config)
                .setFrontFacing(true)
                .setEffect(CameraMetadata.CONTROL_EFFECT_MODE_SEPIA)
                .setMode(CameraMetadata.CONTROL_SCENE_MODE_NIGHT)
                .setZoomRect(zoom)
                .setMeteringRectangle(focus)
                .setFlashState(FlashState.OFF)
                .build();
        // The copy keeps what it was not told to change; the original is untouched.
        PreviewConfig copy = new PreviewConfig.Builder(changed).setEnableHdr(true).build();
        assertTrue(copy.isFrontFacing());
        assertEquals(new Size(1920, 1080), copy.getVideoSize());
        assertEquals(zoom, copy.getZoomRect());
        assertEquals(focus, copy.getMeteringRectangle());
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_NIGHT, copy.getMode());
        assertEquals(FlashState.OFF, copy.getFlashState());
        // setEnableHdr was only called on the copy's builder, so the config it copied from still
        // has HDR off.
        assertFalse(changed.isEnableHdr());
        assertFalse(config.isFrontFacing());
        assertNull(config.getZoomRect());

        CaptureRequest.Builder applied = request(copy, true);
        assertEquals(CameraMetadata.CONTROL_EFFECT_MODE_SEPIA, (int) applied.get(CaptureRequest.CONTROL_EFFECT_MODE));
        // A chosen scene mode wins over HDR.
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_NIGHT, (int) applied.get(CaptureRequest.CONTROL_SCENE_MODE));
        // A scene mode only takes effect when CONTROL_MODE is USE_SCENE_MODE, so both keys change
        // together.
        assertEquals(CameraMetadata.CONTROL_MODE_USE_SCENE_MODE, (int) applied.get(CaptureRequest.CONTROL_MODE));
        assertEquals(zoom, applied.get(CaptureRequest.SCALER_CROP_REGION));
        // A metering rectangle replaces continuous focus with AUTO focus on that one region, given
        // as a one-element AF_REGIONS array.
        assertEquals(CameraMetadata.CONTROL_AF_MODE_AUTO, (int) applied.get(CaptureRequest.CONTROL_AF_MODE));
        assertArrayEquals(new MeteringRectangle[]{focus}, applied.get(CaptureRequest.CONTROL_AF_REGIONS));

        // With no scene mode chosen, enabling HDR selects the HDR scene mode and switches
        // CONTROL_MODE to use it.
        CaptureRequest.Builder hdr = request(new PreviewConfig.Builder(config).setEnableHdr(true).build(), true);
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_HDR, (int) hdr.get(CaptureRequest.CONTROL_SCENE_MODE));
        assertEquals(CameraMetadata.CONTROL_MODE_USE_SCENE_MODE, (int) hdr.get(CaptureRequest.CONTROL_MODE));
    }

    @Test
    public void dialogsListOnlyNamedEffectsAndModes() {
        // CameraController keeps a camera's value only when the map names it.
        assertEquals("Sepia", EffectAndModeMap.EFFECTS_MAP.get(CameraMetadata.CONTROL_EFFECT_MODE_SEPIA));
        // The "off" effect has a name of its own, so the effects dialog can list it as an entry.
        assertEquals("None", EffectAndModeMap.EFFECTS_MAP.get(CameraMetadata.CONTROL_EFFECT_MODE_OFF));
        assertEquals("Night", EffectAndModeMap.MODES_MAP.get(CameraMetadata.CONTROL_SCENE_MODE_NIGHT));
        // High-speed video is missing from the modes map, so the lookup gives null and a camera's
        // value for it is dropped.
        assertNull(EffectAndModeMap.MODES_MAP.get(CameraMetadata.CONTROL_SCENE_MODE_HIGH_SPEED_VIDEO));
    }
}
