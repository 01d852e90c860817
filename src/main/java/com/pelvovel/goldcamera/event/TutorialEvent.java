/*
 * Analytics event for the tutorial: the constructor flag picks tutorial_complete or tutorial_begin
 * as the name, and each call builds a new empty bundle.
 */
package com.pelvovel.goldcamera.event;

import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;

public class TutorialEvent implements SdkEvent {

  private boolean complete;

  public TutorialEvent(boolean complete) {
    this.complete = complete;
  }

  @Override
  public Bundle getBundle() {
    Bundle params = new Bundle();
    return params;
  }

  @Override
  public String getEventName() {
    return complete ? "tutorial_complete" : "tutorial_begin";
  }

}
