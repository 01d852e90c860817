/*
 * Records camera preview images into an animated GIF file. Images arriving at onImageAvailable are
 * converted to NV21 and, after a warm-up, pushed through an FFmpeg filter graph that crops to 4:3,
 * mirrors, overlays, rotates and palettizes them before the GIF recorder writes them. Start,
 * resume and stop post their FFmpeg work to the processing handler, so it runs in call order,
 * while the RecordPhase field decides which calls and images take effect. Stopping closes the
 * filter and recorder, reports elapsed milliseconds and then fires finishedCallback.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.util.Range;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class GIFRecordTask extends RecordTask {
    public static final int MAX_DURATION_IN_SECONDS = 15;

    private FFmpegFrameFilter filter;

    private FFmpegFrameRecorder recorder;

    private byte[] nv21Buffer;

    private byte[] rowBuffer;

    /**
     * Warm-up counter until startTime is set, then the image count for the FPS log.
     */
    private int frameCount;

    /**
     * Zero until the warm-up ends; afterwards the nanoTime base for frame timestamps, shifted by
     * resume to skip paused time.
     */
    private long startTime;

    private long elapsedMillis;

    /**
     * Once stop is accepted, start, pause and resume stop having any effect.
     */
    private RecordPhase state;

    private Frame currentFrame;

    private SharedProperties sharedProperties;

    private File outputFile;

    private File overlayFile;

    private ScreenOrientation orientation;

    private Callback<Boolean> startedCallback;

    private Callback<Void> finishedCallback;

    public GIFRecordTask(SharedProperties sharedProperties, File outputFile, File overlayFile,
                       ScreenOrientation orientation, Callback<Boolean> startedCallback,
                       Callback<Void> finishedCallback) {

        this.sharedProperties = sharedProperties;
        this.outputFile = outputFile;
        this.overlayFile = overlayFile;
        this.orientation = orientation;

        this.startedCallback = startedCallback;
        this.finishedCallback = finishedCallback;

        state = RecordPhase.IDLE;

        Size surfaceSize = sharedProperties.getSurfaceSize();

        // At 12 bits per pixel, a 1280x720 surface needs 1,382,400 bytes; larger images grow the
        // buffer in onImageAvailable.
        nv21Buffer = new byte[surfaceSize.getWidth() * surfaceSize.getHeight() *
                ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];

        currentFrame = new Frame(surfaceSize.getWidth(), surfaceSize.getHeight(),
                                    Frame.DEPTH_UBYTE, 2);

        FFmpegLogCallback.set();
    }

    @Override
    public void pause() {
        // Images are ignored while paused, but filter and recorder stay open.
        if (state == RecordPhase.RECORDING)
            state = RecordPhase.PAUSED;
    }

    @Override
    public void resume() {
        if (state == RecordPhase.PAUSED) {
            state = RecordPhase.RESUMING;
            sharedProperties.getProcessingHandler().post(() -> resumeRecording());
        }
    }

    @Override
    public void start() {
        if (state == RecordPhase.IDLE) {
            state = RecordPhase.STARTING;
            scheduleStart();
        }
    }

    @Override
    public void stop(Callback<Long> callback) {
        // Paused, resuming and starting recordings hold or will hold an open recorder, so they
        // are finished too.
        // Otherwise the callback gets 0 at once and finishedCallback is not called.
        if (state == RecordPhase.RECORDING || state == RecordPhase.PAUSED ||
                state == RecordPhase.RESUMING || state == RecordPhase.STARTING) {
            state = RecordPhase.STOPPING;
            sharedProperties.getProcessingHandler().post(() -> finishRecording(callback));
        } else {
            callback.onComplete(0L);
        }
    }

    @Override
    public boolean isStopping() {
        return state == RecordPhase.STOPPING || state == RecordPhase.DONE;
    }

    @Override
    public void onImageAvailable(Image image) {
        // Images arriving in any other phase are dropped unconverted.
        if (state == RecordPhase.RECORDING) {
            Rect crop =  image.getCropRect();
            int format = image.getFormat();
            int width = crop.width();
            int height = crop.height();
            Image.Plane[] planes = image.getPlanes();
            // Size comes from the image's own crop and format, e.g. 960x720 at 12 bits gives
            // 1,036,800 bytes.
            int length = width * height * ImageFormat.getBitsPerPixel(format) / 8;
            if (nv21Buffer.length < length)
                nv21Buffer = new byte[length];

            // The conversion helper needs a scratch row at least as long as plane 0's row stride.
            if (rowBuffer == null || rowBuffer.length < planes[0].getRowStride())
                rowBuffer = new byte[planes[0].getRowStride()];

            PreviewUtil.Yuv420ImageToNV21Data(image, nv21Buffer, rowBuffer);

            ((ByteBuffer) currentFrame.image[0].position(0)).put(nv21Buffer, 0, length);

            if (startTime > 0) {
                try {
                    long elapsedNanos = (System.nanoTime() - startTime);
                    long elapsedMicros = elapsedNanos / 1000;

                    // The image is recorded only if its microsecond offset is past the recorder's
                    // current timestamp, so times never repeat.
                    if (elapsedMicros > recorder.getTimestamp()) {
                        recorder.setTimestamp(elapsedMicros);

                        filter.push(currentFrame);
                        Frame frame;
                        // Drains every frame the filter has ready for this input; there may be
                        // none.
                        while ((frame = filter.pull()) != null)
                        {
                            recorder.record(frame, avutil.AV_PIX_FMT_PAL8);
                        }
                    }
                } catch (FrameRecorder.Exception | FrameFilter.Exception e) {
                    Timber.e(e);
                }
            }

            frameCount++;
            // Recording begins only after 13 images: that image fires startedCallback with true
            // and starts the clock.
            if (startTime == 0 && frameCount > 12) {
                if (startedCallback != null)
                    startedCallback.onComplete(true);

                frameCount = 0;
                startTime = System.nanoTime();
            }
        }
    }

    /**
     * The state becomes RECORDING only if filter and recorder both start. On failure
     * startedCallback gets false and, unless a stop is already pending, the task ends as DONE.
     */
    private void startRecorder() {
        try {
            // Crop for recorder is already done in filter
            startFilter();

            Size surfaceSize = sharedProperties.getSurfaceSize();

            Range<Integer> range = sharedProperties.getVideoConfig().getBestFpsRange();
            // Middle of the best FPS range, e.g. 24..30 gives 27.
            int avgFps = (range.getLower() + range.getUpper())/2;
            Timber.d("FPS %d", avgFps);

            // Portrait swaps the 4:3 dimensions, matching the clockwise turn in the filter graph.
            if (orientation.isPortrait()) {
                recorder = new FFmpegFrameRecorder(outputFile, surfaceSize.getHeight(),
                        surfaceSize.getHeight() * 4 / 3, 0);
            } else {
                recorder = new FFmpegFrameRecorder(outputFile, surfaceSize.getHeight() * 4 / 3,
                        surfaceSize.getHeight(), 0);
            }

            recorder.setFormat("gif");
            recorder.setFrameRate(avgFps);
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_GIF);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_PAL8);
            recorder.start();

            // A stop that arrived meanwhile keeps STOPPING, and its posted finishRecording closes
            // the recorder.
            if (state == RecordPhase.STARTING)
                state = RecordPhase.RECORDING;

        } catch (FFmpegFrameFilter.Exception | FFmpegFrameRecorder.Exception e) {
            Timber.e(e);
            try {
                if (filter != null)
                    filter.stop();
            } catch (FrameFilter.Exception e2) {
                Timber.e(e2);
            }
            if (startedCallback != null)
                startedCallback.onComplete(false);
            // A pending stop will fire finishedCallback itself, so only the STARTING case ends the
            // task here.
            if (state == RecordPhase.STARTING) {
                state = RecordPhase.DONE;
                finishedCallback.onComplete(null);
            }
        }

    }

    private void resumeRecording() {
        try {
            filter.stop();
            startFilter();

            // Continue the clock from the last recorded timestamp so the paused time is skipped.
            if (startTime > 0)
                startTime = System.nanoTime() - recorder.getTimestamp() * 1000;

            if (state == RecordPhase.RESUMING)
                state = RecordPhase.RECORDING;

        } catch (FrameFilter.Exception e) {
            Timber.e(e);
            // The phase is still RESUMING, so stop posts finishRecording with a callback that
            // ignores the result.
            stop(l -> {});
        }
    }

    private void finishRecording(Callback callback) {
        elapsedMillis = startTime > 0 ? (System.nanoTime() - startTime) / 1000000 : 0;
        // The count is the images seen since timing began.
        Timber.d("FPS: %f", (frameCount * 1000f / elapsedMillis));

        try {
            filter.stop();
        } catch (FrameFilter.Exception e) {
            Timber.e(e);
        }

        try {
            if (recorder != null)
                recorder.stop();
        } catch (FrameRecorder.Exception e) {
            Timber.e(e);
        }

        // From here every stop call reports 0 at once.
        state = RecordPhase.DONE;

        callback.onComplete(elapsedMillis);
        finishedCallback.onComplete(null);
    }

    private void scheduleStart() {
        // Runs on the processing handler, ahead of any finishRecording a later stop posts.
        sharedProperties.getProcessingHandler().post(() -> startRecorder());
    }

    private void startFilter() throws FFmpegFrameFilter.Exception {
        Size surfaceSize = sharedProperties.getSurfaceSize();

        StringBuilder filterBuilder = new StringBuilder();
        // Centred 4:3 crop at full height; without overlay or rotation the graph is just the crop,
        // optional hflip and format=pal8.
        filterBuilder.append("[in]crop=ih*4/3:ih");

        if (sharedProperties.getPreviewConfig().isFrontFacing())
            filterBuilder.append(",hflip");

        // Overlay video loops, is turned counterclockwise, scaled to the video and centred on it.
        if (overlayFile != null) {
            filterBuilder.append("[video]; movie=")
                    .append(overlayFile.getAbsolutePath())
                    .append(",loop=-1:1 [overlay]; [overlay]transpose=cclock[overlay];" +
                            " [overlay][video]scale2ref=w=ih*4/3:h=ih[overlay][video];" +
                            " [video][overlay]overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2");
        }

        // Clockwise for portrait, two clockwise turns for reverse landscape.
        if (orientation.isPortrait()) {
            filterBuilder.append("[video]; [video]transpose=clock");
        } else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
            filterBuilder.append("[video]; [video]transpose=clock,transpose=clock");
        }

        filterBuilder.append(",format=pal8");

        String filter = filterBuilder.toString();
        Timber.d("Filter: %s", filter);
        Timber.d("Display: %d, Sensor: %d, Orientation: %s",
                sharedProperties.getPreviewConfig().getDisplayRotation(),
                sharedProperties.getVideoConfig().getCameraInfo().getSensorOrientation(),
                orientation);
        // The graph's input size is the surface size, the same as the frames pushed into it.
        this.filter = new FFmpegFrameFilter(filter, surfaceSize.getWidth(),
                surfaceSize.getHeight());
        this.filter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
        this.filter.start();
    }

    private enum RecordPhase {
        IDLE, STARTING, RECORDING, PAUSED, RESUMING, STOPPING, DONE;
    }
}
