/*
 * The permission groups that the checker and both requesters switch on.
 */
package com.pelvovel.cameraplus.sdk.permission;

public enum PermissionType {
    CAMERA,
    STORAGE,
    LOCATION,
    AUDIO,
    MEDIA_LOCATION
}
