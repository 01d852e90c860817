package com.pelvovel.cameraplus.sdk.permission;

/**
 * Checks runtime permissions and remembers which ones were asked for.
 */
public interface PermissionChecker {
    boolean hasPermission(PermissionType type);

    /**
     * Whether the system prompt for this permission was shown before.
     */
    boolean hasPermissionBeenShown(PermissionType type);

    /**
     * Whether the grant state differs from the one last saved by updatePermissionState.
     */
    boolean hasPermissionChanged(PermissionType type);

    void updatePermissionState(PermissionType type);
}
