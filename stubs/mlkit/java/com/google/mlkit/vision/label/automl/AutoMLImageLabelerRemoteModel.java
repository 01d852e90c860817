// Stand-in for ML Kit's AutoMLImageLabelerRemoteModel (image-labeling-automl is not served): an
// AutoML model that is downloaded by name. mlkit common 17.1.1 has no AutoML model type, so it is
// kept as a custom model.
package com.google.mlkit.vision.label.automl;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.ModelType;

public class AutoMLImageLabelerRemoteModel extends RemoteModel {
    private AutoMLImageLabelerRemoteModel(String modelName) {
        super(modelName, null, ModelType.CUSTOM);
    }

    public static class Builder {
        private final String modelName;

        public Builder(String modelName) {
            this.modelName = modelName;
        }

        public AutoMLImageLabelerRemoteModel build() {
            return new AutoMLImageLabelerRemoteModel(modelName);
        }
    }
}
