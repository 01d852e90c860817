/*
 * Contract for a reportable event: a name plus a Bundle of parameters.
 */
package com.pelvovel.cameraplus.sdk.event;

import android.os.Bundle;

public interface SdkEvent {
    Bundle getBundle();
    String getEventName();
}
