// Stand-in for ML Kit's AutoMLImageLabelerLocalModel (image-labeling-automl is not served): an
// AutoML model's manifest, shipped as an asset or lying in a file.
package com.google.mlkit.vision.label.automl;

public class AutoMLImageLabelerLocalModel {
    private final String absoluteFilePath;
    private final String assetFilePath;

    private AutoMLImageLabelerLocalModel(String absoluteFilePath, String assetFilePath) {
        this.absoluteFilePath = absoluteFilePath;
        this.assetFilePath = assetFilePath;
    }

    /** The manifest's file path, or null. */
    public String zza() {
        return absoluteFilePath;
    }

    /** The manifest's asset path, or null. */
    public String zzb() {
        return assetFilePath;
    }

    public static class Builder {
        private String absoluteFilePath;
        private String assetFilePath;

        public Builder setAbsoluteFilePath(String path) {
            absoluteFilePath = path;
            return this;
        }

        public Builder setAssetFilePath(String path) {
            assetFilePath = path;
            return this;
        }

        public AutoMLImageLabelerLocalModel build() {
            return new AutoMLImageLabelerLocalModel(absoluteFilePath, assetFilePath);
        }
    }
}
