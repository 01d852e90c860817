package com.pelvovel.goldcamera.vision;

import android.annotation.SuppressLint;
import android.media.Image;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.pelvovel.goldcamera.camera.preview.SharedProperties;
import com.pelvovel.goldcamera.vision.labeldetector.LabelDetectorProcessor;
import com.pelvovel.goldcamera.vision.overlay.FrameMetadata;

import java.nio.ByteBuffer;
import java.util.List;

import timber.log.Timber;

/**
 * Feeds camera frames to one background thread, which hands the latest frame to the current ML Kit
 * processor. Resulting labels are published through LiveData.
 */
public class MLVisionController {
    private final Object lock = new Object();
    private MutableLiveData<List<ImageLabel>> imageLabelsLiveData = new MutableLiveData<>();

    private Thread processingThread;
    private VisionImageProcessor imageProcessor;
    protected FrameProcessingRunnable processingRunnable;

    private SharedProperties sharedProperties;

    public MLVisionController() {
    }

    /**
     * Joins the remaining bytes of plane 0, then plane 2, in that order. For example, 307200 bytes
     * and 153599 bytes give a 460799-byte array. Reading advances both buffers' positions.
     */
    public static byte[] convertYUV420888ToNV21(Image imgYUV420) {
        byte[] data;
        ByteBuffer buffer0 = imgYUV420.getPlanes()[0].getBuffer();
        ByteBuffer buffer2 = imgYUV420.getPlanes()[2].getBuffer();
        int buffer0_size = buffer0.remaining();
        int buffer2_size = buffer2.remaining();
        data = new byte[buffer0_size + buffer2_size];

        buffer0.get(data, 0, buffer0_size);
        buffer2.get(data, buffer0_size, buffer2_size);

        return data;
    }

    public LiveData<List<ImageLabel>> getImageLabelsLiveData() {
        return imageLabelsLiveData;
    }

    public FrameProcessingRunnable getProcessingRunnable() {
        return processingRunnable;
    }

    /**
     * Needs startProcessThread to have run first, since processingRunnable is used without a null
     * check. Joining before dropping the thread keeps a later start from overlapping the old loop.
     */
    public void releaseProcessThread() {
        processingRunnable.setRunning(false);
        if (processingThread != null) {
            try {
                // Wait for the thread to complete to ensure that we can't have multiple threads
                // executing at the same time (i.e., which would happen if we called start too
                // quickly after stop). The controller lock is not held here, since the thread may
                // need it to finish the frame it has taken.
                processingThread.join();
            } catch (InterruptedException e) {
                Timber.d("Frame processing thread interrupted on release.");
            }
            processingThread = null;
        }
        synchronized (lock) {
            processingRunnable.reset();

            if (imageProcessor != null) {
                imageProcessor.stop();
            }
        }
    }

    /**
     * postValue may be called from any thread. Observers get the latest value on the main thread,
     * and values posted in quick succession can be merged.
     */
    public void setImageLabelsLiveData(List<ImageLabel> imageLabelsLiveData) {
        this.imageLabelsLiveData.postValue(imageLabelsLiveData);
    }

    /**
     * The old processor is stopped before it is replaced, so at most one processor is live. Labels
     * under 0.9 confidence are dropped.
     */
    public void setMachineLearningFrameProcessor() {
        synchronized (lock) {
            if (imageProcessor != null) {
                imageProcessor.stop();
            }
            imageProcessor = new LabelDetectorProcessor(
                    sharedProperties.getSurfaceView().getContext(),
                    new ImageLabelerOptions.Builder()
                            .setConfidenceThreshold(0.9f)
                            .build(),
                    this::setImageLabelsLiveData
            );
        }
    }

    /**
     * Reuses one runnable. A new thread is started only when none is alive, so repeated calls
     * while running do nothing.
     */
    public void startProcessThread(SharedProperties sharedProperties) {
        this.sharedProperties = sharedProperties;
        if (processingRunnable == null) {
            processingRunnable = new FrameProcessingRunnable();
        }

        if (processingThread == null || !processingThread.isAlive()) {
            processingThread = new Thread(processingRunnable);
            processingRunnable.setRunning(true);
            processingThread.start();
            setMachineLearningFrameProcessor();
        }
    }


    /**
     * Holds at most one pending frame. A newer frame replaces an older one that has not been taken
     * yet.
     */
    public class FrameProcessingRunnable implements Runnable {
        private final Object lock = new Object();
        private boolean running = true;
        private ByteBuffer nextFrame;

        @SuppressLint("Assert")
        void reset() {
        }

        /**
         * Marks the runnable as active/not active. Signals any blocked threads to continue.
         */
        void setRunning(boolean running) {
            synchronized (lock) {
                this.running = running;
                lock.notifyAll();
            }
        }

        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            ByteBuffer data;

            while (true) {
                synchronized (lock) {
                    // The loop re-checks after every wake-up, so spurious wake-ups and notifyAll
                    // from setNextFrame or setRunning are both handled.
                    while (running && nextFrame == null) {
                        try {
                            // Wait for the next frame to be received from the camera, since we
                            // don't have it yet.
                            lock.wait();
                        } catch (InterruptedException e) {
                            Timber.d(e, "Frame processing loop terminated.");
                            return;
                        }
                    }

                    if (!running) {
                        // Exit the loop once this camera source is stopped or released.  We check
                        // this here, immediately after the wait() above, to handle the case where
                        // setRunning(false) had been called, triggering the termination of the
                        // loop.
                        return;
                    }

                    // Taking the frame and clearing the slot together lets the camera queue the
                    // next frame during detection.
                    data = nextFrame;
                    nextFrame = null;
                }

                // The code below runs outside of the frame lock, because this will allow
                // the camera to add pending frame(s) while we are running detection on the current
                // frame.
                try {
                    // Holding the controller lock keeps the processor from being replaced or
                    // stopped during this call.
                    synchronized (MLVisionController.this.lock) {
                        imageProcessor.processByteBuffer(data,
                                new FrameMetadata.Builder()
                                        .setWidth(sharedProperties.getSurfaceSize().getWidth())
                                        .setHeight(sharedProperties.getSurfaceSize().getHeight())
                                        .setRotation(sharedProperties.getPreviewConfig().getDisplayRotation())
                                        .build());
                    }
                } catch (Exception t) {
                    Timber.e(t, "Exception thrown from receiver.");
                }
            }
        }

        public void setNextFrame(byte[] nextFrame) {
            synchronized (lock) {
                // Wraps the caller's array without copying, so the array must not be reused while
                // it is pending.
                this.nextFrame = ByteBuffer.wrap(nextFrame);
                lock.notifyAll();
            }
        }
    }
}
