/*
 * Forwards app and SDK analytics to Firebase Analytics. Screen changes become screen_view events,
 * and SDK events are logged under their own name and bundle. Default event parameters live in a
 * local Bundle that is pushed whole to Firebase after each change.
 */
package com.pelvovel.goldcamera.event;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.sdk.event.SdkEvent;

public class FirebaseAppEventReporter implements EventReporter {

  private FirebaseAnalytics analytics;

  private Bundle screenParams;

  private Bundle defaultParams;

  public FirebaseAppEventReporter(Context context) {
    analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    screenParams = new Bundle();
    defaultParams = new Bundle();
  }

  @Override
  public void changeScreen(String screenClass, String screenName) {
    // One Bundle is reused for every screen view, and both keys are overwritten on each call.
    screenParams.putString("screen_class", screenClass);
    screenParams.putString("screen_name", screenName);
    analytics.logEvent("screen_view", screenParams);
  }

  @Override
  public void changeUserProperty(String key, String value) {
    analytics.setUserProperty(key, value);
  }

  @Override
  public Bundle getDefaultParameters() {
    // Returns the same Bundle the setters change, not a copy.
    return defaultParams;
  }

  @Override
  public void reportSdkEvent(SdkEvent event) {
    analytics.logEvent(event.getEventName(), event.getBundle());
  }

  @Override
  public void setDefaultEventParameter(String key, int value) {
    // A null key resets everything: the local bundle is cleared and Firebase's defaults are
    // removed by passing null.
    if (key == null) {
      defaultParams.clear();
      analytics.setDefaultEventParameters(null);
    } else {
      defaultParams.putInt(key, value);
      analytics.setDefaultEventParameters(defaultParams);
    }
  }

  @Override
  public void setDefaultEventParameter(String key, String value) {
    if (key == null) {
      defaultParams.clear();
      analytics.setDefaultEventParameters(null);
    } else {
      // A null value drops just that key; either way the whole bundle is sent again.
      if (value == null) {
        defaultParams.remove(key);
      } else {
        defaultParams.putString(key, value);
      }
      analytics.setDefaultEventParameters(defaultParams);
    }
  }

  @Override
  public void setUserId(String userId) {
    analytics.setUserId(userId);
  }

}
