/*
 * Holds two static lookup tables from camera2 integer constants to labels. One uses
 * CONTROL_EFFECT_MODE values and the other CONTROL_SCENE_MODE values. These are the same kinds of
 * int that PreviewConfig stores in effect and mode. The tables are filled once, in the static
 * initializer, when the class is first loaded. After that, a value picked from a table can be
 * passed to PreviewConfig.Builder.setEffect or setMode without any conversion.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraMetadata;
import android.util.SparseArray;

/**
 * Display names for the camera2 effect and scene mode values shown in the Camera Effects and
 * Camera Modes dialogs. Values left out here are not offered.
 */
public class EffectAndModeMap {
    /**
     * SparseArray keeps its keys sorted by int value. Iterating either table therefore lists
     * entries by ascending constant value, not in the order of the put calls below.
     */
    public static final SparseArray<String> EFFECTS_MAP = new SparseArray<>();
    public static final SparseArray<String> MODES_MAP = new SparseArray<>();

    static {
        // OFF and DISABLED are listed so the dialogs can go back to no effect / no scene mode.
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_OFF, "None");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_MONO, "Mono");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE, "Negative");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE, "Solarize");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_SEPIA, "Sepia");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE, "Posterize");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD, "Whiteboard");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD, "Blackboard");
        EFFECTS_MAP.put(CameraMetadata.CONTROL_EFFECT_MODE_AQUA, "Aqua");

        // DISABLED and OFF are also the defaults in PreviewConfig.Builder, so a new config matches
        // the "None" entry of both tables.
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_DISABLED, "None");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY, "Face priority");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_ACTION, "Action");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT, "Portrait");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE, "Landscape");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_NIGHT, "Night");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT, "Night portrait");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_THEATRE, "Theatre");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_BEACH, "Beach");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_SNOW, "Snow");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_SUNSET, "Sunset");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO, "Steady photo");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS, "Fireworks");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_SPORTS, "Sports");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_PARTY, "Party");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT, "Candlelight");
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_BARCODE, "Barcode");
        // This HDR entry is a scene mode stored in the mode field. It is separate from
        // PreviewConfig's enableHdr flag, and each can be set without the other.
        MODES_MAP.put(CameraMetadata.CONTROL_SCENE_MODE_HDR, "HDR");
    }
}
