/*
 * Names the SharedPreferences file and keys shared by the checker and both requesters. Keys ending
 * in "Permission" hold booleans that are set before a type is first requested; keys ending in
 * "_state" hold ints, 1 for granted and 0 for denied.
 */
package com.pelvovel.cameraplus.sdk.permission;

public class PermissionPreferenceKeys {
    public static final String PREFERENCE_NAME = "AppIntro";
    public static final String LOCATION_PERMISSION = "Location Permission";
    public static final String STORAGE_PERMISSION = "Storage Permission";
    public static final String CAMERA_PERMISSION = "Camera Permission";
    public static final String AUDIO_PERMISSION = "Audio Permission";
    public static final String MEDIA_LOCATION_PERMISSION = "Media Location Permission";

    public static final String LOCATION_STATE = "location_state";
    public static final String STORAGE_STATE = "storage_state";
    public static final String CAMERA_STATE = "camera_state";
    public static final String AUDIO_STATE = "audio_state";
    public static final String MEDIA_LOCATION_STATE = "media_location_state";

}
