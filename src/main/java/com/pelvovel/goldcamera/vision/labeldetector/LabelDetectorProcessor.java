/*
 * Runs ML Kit image labeling on camera frames and passes each list of labels to an optional
 * listener. The constructor builds an ImageLabeler from the given options. detectInImage hands an
 * InputImage to that labeler and returns its Task. onSuccess logs the labels and forwards them,
 * and onFailure only logs. stop runs the base class stop first and then closes the labeler.
 */
package com.pelvovel.goldcamera.vision.labeldetector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabelerOptionsBase;
import com.google.mlkit.vision.label.ImageLabeling;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.goldcamera.vision.VisionProcessorBase;

import java.util.List;

@SuppressLint("LogNotTimber")
public class LabelDetectorProcessor extends VisionProcessorBase<List<ImageLabel>> {

    private static final String TAG = "LabelDetectorProcessor";

    private final ImageLabeler imageLabeler;
    /**
     * May be null; onSuccess checks it before each call, so a processor without a listener still
     * logs every result.
     */
    private Listener<List<ImageLabel>> listener;

    public LabelDetectorProcessor(Context context, ImageLabelerOptionsBase options,
            Listener<List<ImageLabel>> listener) {
        super(context);
        this.imageLabeler = ImageLabeling.getClient(options);
        this.listener = listener;
    }

    /**
     * Writes one verbose line per label with its text and confidence, or a single line when the
     * list is null.
     */
    private static void logLabels(List<ImageLabel> labels) {
        if (labels == null) {
            Log.v("LogTagForTest", "No labels detected");
            return;
        }
        for (ImageLabel label : labels) {
            Log.v(
                    "LogTagForTest",
                    String.format("Label %s, confidence %f", label.getText(), label.getConfidence()));
        }
    }

    @Override
    public void stop() {
        super.stop();
        imageLabeler.close();
    }

    @Override
    protected Task<List<ImageLabel>> detectInImage(InputImage image) {
        return imageLabeler.process(image);
    }

    @Override
    protected void onSuccess(@NonNull List<ImageLabel> labels) {
        logLabels(labels);
        if (listener != null) {
            listener.onUpdate(labels);
        }
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        Log.w(TAG, "Label detection failed." + e);
    }
}
