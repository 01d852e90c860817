/*
 * Supplies empty bodies for the Sharer callbacks: each method ignores all of its arguments, for
 * implementations that need no activity-result or lifecycle handling.
 */
package com.pelvovel.goldcamera.share;

import android.content.Context;
import android.content.Intent;

/**
 * Default no-op implementations of the {@link Sharer} callbacks.
 */
public final class SharerDefaults {

    public static void defaultOnActivityResult(Sharer sharer, int requestCode, int resultCode, Intent data){

    }

    public static void defaultOnPause(Sharer sharer, Context context){

    }

    public static void defaultOnResume(Sharer sharer, Context context){

    }

}
