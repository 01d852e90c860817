/*
 * Turns raw orientation sensor angles into a snapped ScreenOrientation published as LiveData,
 * starting from PORTRAIT. The constructor works out from the current display rotation and size
 * whether the device's natural orientation is landscape; each sensor callback then rotates the
 * angle into a portrait frame, reverses its direction, and changes the published orientation only
 * once the angle has moved at least 75 degrees away from the current orientation's angle.
 */
package com.pelvovel.goldcamera.common;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

public class OrientationListener extends OrientationEventListener {
    private MutableLiveData<ScreenOrientation> orientation;
    private boolean naturalLandscape;

    public OrientationListener(Activity activity) {
        super(activity);
        initOrientation(activity);
    }

    public OrientationListener(Activity activity, int rate) {
        super(activity, rate);
        initOrientation(activity);
    }

    private void initOrientation(Activity activity) {
        orientation = new MutableLiveData<>();
        orientation.setValue(ScreenOrientation.PORTRAIT);
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        // At rotation 0 or 180 the current size is the natural size, so a display wider than tall
        // means natural landscape; at 90 or 270 the axes are swapped, so it is natural landscape
        // when not wider than tall. Example: 1280x800 at ROTATION_0 gives true.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            naturalLandscape = size.x > size.y;
        } else {
            naturalLandscape = size.x <= size.y;
        }
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Adding 270 and wrapping moves a natural-landscape reading into the same frame as a
        // natural-portrait one; for example 90 becomes 0.
        if (naturalLandscape) {
            orientation += 270;
            orientation %= 360;
        }
        // Reverses direction: 90 becomes 270, 0 stays 0.
        orientation = (360-orientation) % 360;
        int lowerOrientation = this.orientation.getValue().getAngle();
        int buffer = 75;
        int upperLimit = lowerOrientation + buffer;
        int lowerLimit = lowerOrientation - buffer;
        // shifted copy of the angle used only for the hysteresis check
        int shiftedOrientation = orientation;
        // When the window around the current angle dips below 0 it is slid up so no comparison has
        // to wrap. Example: with a current angle of 0 the window -75..75 becomes 0..150; a reading
        // of 350 shifts to 65 and is ignored, while 100 shifts to 175 and leads to a change.
        if (lowerLimit < 0) {
            int change = 0 - lowerLimit;
            upperLimit += change;
            shiftedOrientation = (orientation + change) % 360;
            lowerLimit = 0;
        }
        if (shiftedOrientation < upperLimit && shiftedOrientation > lowerLimit) {
            return;
        }
        // The unshifted angle is mapped, and only a different orientation is posted.
        ScreenOrientation newOrientation = ScreenOrientation.fromAngle(orientation);
        if (this.orientation.getValue() == null || this.orientation.getValue() != newOrientation) {
            this.orientation.postValue(newOrientation);
        }
    }
}
