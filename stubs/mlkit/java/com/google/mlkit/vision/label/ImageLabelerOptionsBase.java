// Stand-in for ML Kit's ImageLabelerOptionsBase (com.google.mlkit.vision.label; image labeling is
// not served): what every kind of labeler options has. Options are also the key under which ML
// Kit's MultiFlavorDetectorCreator finds the labeler for them.
package com.google.mlkit.vision.label;

import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;

import java.util.List;

public abstract class ImageLabelerOptionsBase
        implements MultiFlavorDetectorCreator.DetectorOptions<List<ImageLabel>> {
    private final float confidenceThreshold;

    protected ImageLabelerOptionsBase(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }
}
