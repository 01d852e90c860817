// Stand-in for ML Kit's ImageLabel (com.google.mlkit.vision.label; image labeling is not served):
// one label an image labeler found, with its confidence and its index in the labeler's label set.
package com.google.mlkit.vision.label;

public class ImageLabel {
    private final String text;
    private final float confidence;
    private final int index;

    public ImageLabel(String text, float confidence, int index) {
        this.text = text;
        this.confidence = confidence;
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }

    public int getIndex() {
        return index;
    }
}
