// Stand-in for ML Kit's ImageLabeler (com.google.mlkit.vision.label; image labeling is not
// served): labels images, asynchronously.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface ImageLabeler {
    /**
     * The labels at or above the options' confidence threshold, most confident first.
     */
    Task<List<ImageLabel>> process(InputImage image);

    /**
     * Frees the labeler; it takes no images afterwards.
     */
    void close();
}
