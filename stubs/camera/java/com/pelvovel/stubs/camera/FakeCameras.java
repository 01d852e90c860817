// Part of the camera stand-in (a device that can't be had under Robolectric): puts a back and a
// front camera into Robolectric's CameraManager (and the old Camera API) with characteristics a
// phone of a few years ago has: output sizes for YUV, JPEG and preview surfaces, frame rate
// ranges, AF/AE modes, colour effects and scene modes, flash on the back camera and fixed focus
// on the front one.
package com.pelvovel.stubs.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Registers a back and a front camera twice: once with Robolectric's CameraManager shadow, with
 * characteristics set key by key on blank CameraCharacteristics, and once with its old Camera API
 * shadow. Old-API indices 0 and 1 and orientations 90 and 270 match the camera2 ids and
 * SENSOR_ORIENTATION, so both APIs describe the same two cameras. CaptureSessionShadow renders
 * frames by that SENSOR_ORIENTATION. Because the front camera lists only AF_MODE_OFF,
 * CaptureSessionShadow builds its AutoControls with false for it.
 */
public final class FakeCameras {
    public static final String BACK_CAMERA_ID = "0";
    public static final String FRONT_CAMERA_ID = "1";

    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int[] EFFECTS = {
            CameraMetadata.CONTROL_EFFECT_MODE_OFF,
            CameraMetadata.CONTROL_EFFECT_MODE_MONO,
            CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE,
            CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE,
            CameraMetadata.CONTROL_EFFECT_MODE_SEPIA,
            CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE,
    };

    private FakeCameras() {
    }

    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        shadowManager.addCamera(BACK_CAMERA_ID, backCamera());
        shadowManager.addCamera(FRONT_CAMERA_ID, frontCamera());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    private static CameraCharacteristics backCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(
                new Size(4032, 3024), new Size(3264, 2448), new Size(1920, 1440), new Size(1920, 1080),
                new Size(1440, 1080), new Size(1280, 960), new Size(1280, 720), new Size(960, 720),
                new Size(640, 480), new Size(320, 240)));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges());
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_MACRO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, EFFECTS);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{
                CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY, CameraMetadata.CONTROL_SCENE_MODE_ACTION,
                CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT, CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE,
                CameraMetadata.CONTROL_SCENE_MODE_NIGHT, CameraMetadata.CONTROL_SCENE_MODE_SUNSET,
                CameraMetadata.CONTROL_SCENE_MODE_SPORTS, CameraMetadata.CONTROL_SCENE_MODE_HDR});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        return characteristics;
    }

    private static CameraCharacteristics frontCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 2592, 1944));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(
                new Size(2592, 1944), new Size(1920, 1440), new Size(1920, 1080), new Size(1440, 1080),
                new Size(1280, 960), new Size(1280, 720), new Size(640, 480), new Size(320, 240)));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges());
        // Fixed focus.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_OFF});
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, EFFECTS);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{
                CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY, CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT,
                CameraMetadata.CONTROL_SCENE_MODE_NIGHT, CameraMetadata.CONTROL_SCENE_MODE_HDR});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        return characteristics;
    }

    /**
     * Every size for YUV, JPEG and preview surfaces alike. The map takes the camera HAL's formats,
     * in which JPEG is a blob.
     */
    private static StreamConfigurationMap streams(Size... sizes) {
        StreamConfigurationMapBuilder builder = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            builder.addOutputSize(ImageFormat.YUV_420_888, size);
            builder.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
            builder.addOutputSize(size);
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static Range<Integer>[] fpsRanges() {
        return new Range[]{new Range<>(15, 15), new Range<>(7, 30), new Range<>(15, 30), new Range<>(30, 30)};
    }
}
