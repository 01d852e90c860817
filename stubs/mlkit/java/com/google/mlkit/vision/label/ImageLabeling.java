// Stand-in for ML Kit's ImageLabeling (com.google.mlkit.vision.label; image labeling is not
// served). The default options get ColorImageLabeler, which labels an image by its colours;
// other options (AutoML) go to the labeler ML Kit's MultiFlavorDetectorCreator has registered
// for them.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.List;

public final class ImageLabeling {
    private ImageLabeling() {
    }

    public static ImageLabeler getClient(ImageLabelerOptionsBase options) {
        if (options instanceof ImageLabelerOptions) {
            return new ColorImageLabeler(options.getConfidenceThreshold());
        }
        MobileVisionBase<List<ImageLabel>> detector =
                MultiFlavorDetectorCreator.getInstance().create(options);
        return new ImageLabeler() {
            @Override
            public Task<List<ImageLabel>> process(InputImage image) {
                return detector.processBase(image);
            }

            @Override
            public void close() {
                detector.close();
            }
        };
    }
}
