// Stand-in for ML Kit's AutoMLImageLabelerOptions (image-labeling-automl is not served): which
// AutoML model to label with, and the least confidence a label needs. A remote model wins over
// a local one.
package com.google.mlkit.vision.label.automl;

import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

public class AutoMLImageLabelerOptions extends ImageLabelerOptionsBase {
    private final AutoMLImageLabelerLocalModel localModel;
    private final AutoMLImageLabelerRemoteModel remoteModel;

    public AutoMLImageLabelerOptions(AutoMLImageLabelerLocalModel localModel,
                                     AutoMLImageLabelerRemoteModel remoteModel,
                                     float confidenceThreshold) {
        super(confidenceThreshold);
        this.localModel = localModel;
        this.remoteModel = remoteModel;
    }

    public AutoMLImageLabelerLocalModel zza() {
        return localModel;
    }

    public AutoMLImageLabelerRemoteModel zzb() {
        return remoteModel;
    }
}
