/*
 * Collects app and device facts once in the constructor, from the Context, PackageManager, Build
 * and secure settings, and exposes them through getters. Two values arrive later: the notification
 * token from a Firebase Installations id request, and the advertising id that a caller sets.
 * Construction fails with NameNotFoundException when the package info lookup does. Several getters
 * return constants.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

/**
 * Application and device information.
 */
public class AppInfo {

  /**
   * Null until setAdId is called; CheckinController fills it from the advertising id service.
   */
  private String adId;
  private String appInstallerId;
  private String appName;
  private String appVersion;
  private String deviceManufacturer;
  private String deviceModel;
  private String deviceName;
  private String deviceOS;
  private String hardwareId;
  private String notificationToken;
  private String packageName;

  /**
   * Creates an AppInfo.
   * @param context Context
   * @throws PackageManager.NameNotFoundException name not found
   */
  public AppInfo(Context context) throws PackageManager.NameNotFoundException {
    // The app's display label, as shown to the user.
    appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    // getPackageInfo is the call that can throw NameNotFoundException out of the constructor.
    appVersion =
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    // May be null when the platform knows no installer for the package.
    appInstallerId = context.getPackageManager().getInstallerPackageName(context.getPackageName());
    deviceManufacturer = Build.MANUFACTURER;
    deviceModel = Build.MODEL;
    deviceOS = Build.VERSION.RELEASE;

    hardwareId =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // e.g. brand "abc" and model "X1" give "abc X1".
    deviceName = Build.BRAND + " " + deviceModel;
    packageName = context.getPackageName();

    // Completes asynchronously, so getNotificationToken returns null until the task succeeds, and
    // stays null, unless set, if it fails.
    FirebaseInstallations.getInstance().getId().addOnCompleteListener(this::onInstanceIdComplete);
  }

  private void onInstanceIdComplete(Task<String> task) {
    if (task.isSuccessful()) {
      notificationToken = task.getResult();
    }
  }

  public String getAdId() {
    return adId;
  }

  public int getAppId() {
    return 2;
  }

  public String getAppInstallerId() {
    return appInstallerId;
  }

  public String getAppName() {
    return appName;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public String getDataType() {
    return "G";
  }

  public String getDeviceManufacturer() {
    return deviceManufacturer;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getDeviceOS() {
    return deviceOS;
  }

  public String getDeviceType() {
    return "mobileAndroid";
  }

  public String getHardwareId() {
    return hardwareId;
  }

  public String getNotificationToken() {
    return notificationToken;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setAdId(String adId) {
    this.adId = adId;
  }

  public void setNotificationToken(String notificationToken) {
    this.notificationToken = notificationToken;
  }
}
