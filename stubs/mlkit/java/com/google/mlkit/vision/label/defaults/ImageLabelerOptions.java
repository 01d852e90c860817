// Stand-in for ML Kit's default labeler options (com.google.mlkit.vision.label.defaults; image
// labeling is not served). ImageLabeling gives these the colour labeler.
package com.google.mlkit.vision.label.defaults;

import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

public class ImageLabelerOptions extends ImageLabelerOptionsBase {
    private ImageLabelerOptions(float confidenceThreshold) {
        super(confidenceThreshold);
    }

    public static class Builder {
        // Without a threshold every label the labeler finds is returned.
        private float confidenceThreshold = 0f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions(confidenceThreshold);
        }
    }
}
