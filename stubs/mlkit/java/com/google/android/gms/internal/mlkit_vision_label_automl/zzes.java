// Stand-in for ML Kit's internal zzes (image-labeling-automl is not served): describes the models
// of a load for zzbl's load event.
package com.google.android.gms.internal.mlkit_vision_label_automl;

import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.ModelType;

public final class zzes {
    private zzes() {
    }

    public static zzbl.zzaj zza(ModelType type, RemoteModel model) {
        return new zzbl.zzaj(type, model.getUniqueModelNameForPersist());
    }

    public static zzbl.zzaj zza(ModelType type, LocalModel model) {
        return new zzbl.zzaj(type, model.getAssetFilePath() != null
                ? "asset " + model.getAssetFilePath() : "file " + model.getAbsoluteFilePath());
    }
}
