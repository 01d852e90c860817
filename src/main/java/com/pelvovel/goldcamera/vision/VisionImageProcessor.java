package com.pelvovel.goldcamera.vision;

import com.google.mlkit.common.MlKitException;
import com.pelvovel.goldcamera.vision.overlay.FrameMetadata;

import java.nio.ByteBuffer;

/**
 * An Interface to process the images with different vision detectors and custom image models.
 * */
public interface VisionImageProcessor {

    // Processes ByteBuffer images.
    void processByteBuffer(ByteBuffer patchData, FrameMetadata frameMetadata) throws MlKitException;

    // Stops the underlying machine learning model and release resources.
    void stop();
}
