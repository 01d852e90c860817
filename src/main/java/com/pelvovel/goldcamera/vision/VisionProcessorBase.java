package com.pelvovel.goldcamera.vision;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.pelvovel.goldcamera.vision.overlay.FrameMetadata;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract base class for ML Kit frame processors. Subclasses need to implement {@link #onSuccess(Object)}
 * to define what they want to with the detection results and {@link #detectInImage(InputImage)} to
 * specify how they detect objects from image frames.
 */
@SuppressLint("LogNotTimber")
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    protected static final String MANUAL_TESTING_LOG = "LogTagForTest";
    private final Timer timer = new Timer();
    private final ActivityManager activityManager;
    private final ScopedExecutor executor;
    // Whether this processor is already shut down
    private boolean stopped;
    private int numRuns = 0;
    private long totalLatency = 0;
    private long maxLatency = 0;
    private long minLatency = Long.MAX_VALUE;
    private int framesLastSecond;
    private int framesThisSecond = 0;
    private Context context;

    // To keep the images and metadata in order
    @GuardedBy("this")
    private ByteBuffer pendingBuffer;
    @GuardedBy("this")
    private FrameMetadata pendingMetadata;
    // To keep the images and metadata in order
    @GuardedBy("this")
    private ByteBuffer processingBuffer;
    @GuardedBy("this")
    private FrameMetadata processingMetadata;

    protected VisionProcessorBase(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Runs the detection callbacks on the main thread and drops them once stopped.
        executor = new ScopedExecutor(TaskExecutors.MAIN_THREAD);

        // Every second, move this second's frame count to the last second's.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                framesLastSecond = framesThisSecond;
                framesThisSecond = 0;
            }
        }, /* delay= */ 0, 1000);
    }

    private void onDetectionDone(Object results) {
        processPendingFrame();
    }

    private void handleSuccess(long startMs, Object results) {
        long currentLatencyMs = SystemClock.elapsedRealtime() - startMs;
        numRuns++;
        framesThisSecond++;
        totalLatency += currentLatencyMs;
        maxLatency = Math.max(currentLatencyMs, maxLatency);
        minLatency = Math.min(currentLatencyMs, minLatency);

        // Only log inference info once per second.
        if (framesThisSecond == 1) {
            Log.d("VisionProcessorBase", "Max latency is: " + maxLatency);
            Log.d("VisionProcessorBase", "Min latency is: " + minLatency);
            // numRuns was just incremented, so it is at least 1 here and the division cannot be by
            // zero.
            Log.d("VisionProcessorBase", "Num of Runs: " + numRuns + ", Avg latency is: " + totalLatency / numRuns);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // 0x100000 is 1048576 bytes per MB, so 2147483648 bytes available logs as 2048 MB.
            long availableMegs = mi.availMem / 0x100000L;
            Log.d("VisionProcessorBase", "Memory available in system: " + availableMegs + " MB");
        }

        onSuccess((T) results);
    }

    private void handleFailure(Exception e) {
        String error = "Failed to process. Error: " + e.getLocalizedMessage();
        Toast.makeText(context, error + "\nCause: " + e.getCause(), Toast.LENGTH_SHORT).show();
        Log.d("VisionProcessorBase", error);
        e.printStackTrace();
        onFailure(e);
    }

    private void detectFrame(ByteBuffer data, FrameMetadata frameMetadata) {
        InputImage image  = InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(), frameMetadata.getRotation(), InputImage.IMAGE_FORMAT_NV21);
        // Once the first frame is done, the pending frame is pulled. After stop(), the executor
        // drops this callback and the chain ends.
        runDetection(image, true).addOnCompleteListener(executor, this::onDetectionDone);
    }

    /**
     * This method is called to process the input images.
     */
    @Override
    public synchronized void processByteBuffer(ByteBuffer buffer, FrameMetadata frameMetadata) {
        // Only the latest frame is kept; it is processed right away unless a frame is still in progress.
        pendingBuffer = buffer;
        pendingMetadata = frameMetadata;
        // A non-null processing slot means detection is in flight. The new frame then waits in the
        // pending slot until it completes.
        if (processingBuffer == null && processingMetadata == null) {
            processPendingFrame();
        }
    }

    /**
     * Continues the processing of any pending frame.
     */
    private synchronized void processPendingFrame() {
        ByteBuffer buffer = pendingBuffer;
        FrameMetadata metadata = pendingMetadata;

        // When nothing is pending, both processing fields become null, which lets the next
        // processByteBuffer start detection at once.
        processingBuffer = buffer;
        processingMetadata = metadata;

        // Make sure we don't reference them anymore.
        pendingBuffer = null;
        pendingMetadata = null;

        // Finally, if we have a frame to process, process it.
        if (buffer != null && metadata != null) {
            // After stop(), the frame stays in the processing slot without being cleared. Later
            // frames are therefore only stored and never detected.
            if (stopped) {
                return;
            }
            detectFrame(buffer, metadata);
        }
    }

    private Task<T> runDetection(final InputImage image, boolean shouldShowFPS) {
        final long startMs = SystemClock.elapsedRealtime();
        // Success and failure handlers run on the main thread and are skipped once the executor is
        // shut down.
        return detectInImage(image).addOnSuccessListener(executor, results -> handleSuccess(startMs, results)).addOnFailureListener(executor, this::handleFailure);
    }

    @Override
    public void stop() {
        executor.shutdown();
        stopped = true;
        numRuns = 0;
        totalLatency = 0;
        // A cancelled Timer cannot be rescheduled, so a stopped processor is not reused. A new
        // instance is needed instead.
        timer.cancel();
    }

    protected abstract Task<T> detectInImage(InputImage image);

    /**
     * Callback that executes with a successful detection result.
     *
     * @param results The returned results.
     */
    protected abstract void onSuccess(@NonNull T results);

    /**
     * Callback that executes if detection failed.
     *
     * @param e The thrown exception.
     */
    protected abstract void onFailure(@NonNull Exception e);
}
