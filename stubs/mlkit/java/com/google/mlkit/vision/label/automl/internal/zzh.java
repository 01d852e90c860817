// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// loads a downloaded AutoML model for RemoteModelLoader. A downloaded model is a folder holding
// manifest.json (modelFile, labelsFile) with the files it names; a bare model file has its labels
// in labels.txt beside it. The labels read with the model are kept for zzz.
package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.model.RemoteModelLoaderHelper;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class zzh implements RemoteModelLoaderHelper {
    private final Context context;
    private final String modelName;
    private volatile List<String> labels;

    private zzh(Context context, String modelName) {
        this.context = context;
        this.modelName = modelName;
    }

    static zzh zza(Context context, String uniqueModelNameForPersist) {
        return new zzh(context, uniqueModelNameForPersist);
    }

    @Override
    public MappedByteBuffer loadModelAtPath(String path) throws MlKitException {
        File model = new File(path);
        File labelsFile;
        try {
            if (model.isDirectory()) {
                JSONObject manifest = new JSONObject(new String(
                        c.b(context, new File(model, "manifest.json").getPath(), false),
                        StandardCharsets.UTF_8));
                labelsFile = new File(model, manifest.getString("labelsFile"));
                model = new File(model, manifest.getString("modelFile"));
            } else {
                labelsFile = new File(model.getParentFile(), "labels.txt");
            }
            MappedByteBuffer buffer = c.a(context, model.getPath(), false);
            labels = c.c(context, labelsFile.getPath(), false);
            return buffer;
        } catch (IOException | JSONException e) {
            throw new MlKitException("Loading the downloaded model " + modelName + " failed",
                    MlKitException.INTERNAL, e);
        }
    }

    /** The labels of the model loaded last, or null before a load. */
    List<String> zzb() {
        return labels;
    }
}
