// Stand-in for ML Kit's internal zzca (image-labeling-automl is not served): the kinds of events
// zzek logs.
package com.google.android.gms.internal.mlkit_vision_label_automl;

public enum zzca {
    AUTOML_IMAGE_LABELING_LOAD
}
