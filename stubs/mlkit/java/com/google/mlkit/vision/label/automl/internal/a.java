// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// makes the labeler ML Kit's MultiFlavorDetectorCreator hands out for AutoML options, a detector
// running g on the selected executor. g labels the upright bitmap of each image.
package com.google.mlkit.vision.label.automl.internal;

import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.gms.internal.mlkit_vision_label_automl.zzek;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import com.google.mlkit.vision.common.internal.VisionImageMetadataParcel;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerOptions;

import java.util.List;

/**
 * create fetches from zzp the g for the options, and wraps its c, f and b calls as the MLTask's
 * load, release and run. A RemoteException from g becomes an MlKitException with code INTERNAL.
 * The zzek argument is not kept.
 */
final class a implements MultiFlavorDetectorCreator.DetectorCreator<List<ImageLabel>, AutoMLImageLabelerOptions> {
    private final zzp labelers;
    private final ExecutorSelector executorSelector;

    a(zzp labelers, ExecutorSelector executorSelector, zzek logger) {
        this.labelers = labelers;
        this.executorSelector = executorSelector;
    }

    @Override
    public MobileVisionBase<List<ImageLabel>> create(AutoMLImageLabelerOptions options) {
        g labeler = labelers.get(options);
        MLTask<List<ImageLabel>, InputImage> task = new MLTask<List<ImageLabel>, InputImage>() {
            @Override
            public void load() throws MlKitException {
                try {
                    labeler.c();
                } catch (RemoteException e) {
                    throw new MlKitException("Loading the AutoML model failed", MlKitException.INTERNAL, e);
                }
            }

            @Override
            protected void release() {
                labeler.f();
            }

            @Override
            public List<ImageLabel> run(InputImage image) throws MlKitException {
                // g reads nothing of the metadata but passes it along.
                VisionImageMetadataParcel metadata = new VisionImageMetadataParcel(image.getWidth(),
                        image.getHeight(), 0, SystemClock.elapsedRealtime(), image.getRotationDegrees());
                try {
                    return labeler.b(ImageConvertUtils.getInstance().getUpRightBitmap(image), metadata);
                } catch (RemoteException e) {
                    throw new MlKitException("AutoML labeling failed", MlKitException.INTERNAL, e);
                }
            }
        };
        return new MobileVisionBase<>(task, executorSelector.getExecutorToUse(null));
    }
}
