package com.pelvovel.cameraplus.sdk.permission;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

/**
 * Asks the user for runtime permissions and opens the related settings screens.
 */
public interface PermissionRequester {
    void openLocationSettings();

    void openPermissionSettings();

    void openSettings();

    void requestPermission(PermissionType type);

    boolean shouldShowPermissionRationale(PermissionType type);

    void showCustomDialog(DialogViewModel model);
}
