// Stand-in for ML Kit's internal zzek (image-labeling-automl is not served): the event logger. It
// writes each event to the log; nothing is sent anywhere.
package com.google.android.gms.internal.mlkit_vision_label_automl;

import android.util.Log;

public class zzek {
    public void zza(zzbl.zzad.zza event, zzca type) {
        Log.d("MlKitEvents", type + ": " + event);
    }
}
