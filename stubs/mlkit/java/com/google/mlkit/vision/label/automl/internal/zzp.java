// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// one labeler (g) per options, made on first use.
package com.google.mlkit.vision.label.automl.internal;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.LazyInstanceMap;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerOptions;

final class zzp extends LazyInstanceMap<AutoMLImageLabelerOptions, g> {
    private final MlKitContext mlKitContext;

    zzp(MlKitContext mlKitContext) {
        this.mlKitContext = mlKitContext;
    }

    @Override
    protected g create(AutoMLImageLabelerOptions options) {
        try {
            return new g(mlKitContext, options);
        } catch (MlKitException e) {
            // The options name no usable model.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
