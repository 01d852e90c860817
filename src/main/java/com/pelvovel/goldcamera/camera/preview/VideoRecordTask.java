/*
 * Records camera frames and microphone audio into an MP4 file with JavaCV's FFmpeg recorder. Video
 * goes through an FFmpeg filter graph that crops to 4:3, mirrors front-camera frames, can overlay
 * a looping file, and rotates for the screen orientation. A volatile phase moves from IDLE through
 * STARTING and RECORDING (with PAUSED and RESUMING around camera switches) to STOPPING and DONE,
 * and both the frame path and the audio thread read it. Setup, filter rebuilds and finishing run
 * on the shared processing handler, while audio runs on a single-thread executor started after the
 * warm-up frames.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class VideoRecordTask extends RecordTask {

    private File outputFile;
    private FFmpegFrameFilter filter;
    private FFmpegFrameRecorder recorder;
    private File overlayFile;
    /**
     * Volatile because the handler and callers write it while the audio loop polls it from another
     * thread.
     */
    private volatile RecordPhase phase;
    private ExecutorService executor;
    private SharedProperties properties;
    /**
     * Reused for every pushed frame; its buffer is overwritten with each new NV21 image.
     */
    private Frame frame;
    private Callback<Boolean> startCallback;
    /**
     * Zero until the warm-up frames have passed; frame timestamps and the final duration are both
     * measured from it.
     */
    private long startNanos;
    /**
     * Sized at 12 bits per pixel, so a 1920x1080 surface gives 3,110,400 bytes; it is grown if a
     * crop needs more.
     */
    private byte[] nv21Buffer;
    private byte[] rowStrideBuffer;
    private ScreenOrientation orientation;
    private Callback<Void> finishCallback;
    private long durationMs;
    /**
     * Counts warm-up frames until the clock starts, then counts the recorded frames for the FPS
     * log.
     */
    private int frameCount;

    /**
     * Only allocates buffers and the executor; nothing records until start() schedules setup.
     */
    public VideoRecordTask(SharedProperties properties, File outputFile, File overlayFile,
                           ScreenOrientation orientation, Callback<Boolean> startCallback, Callback<Void>
                                   finishCallback) {
        this.properties = properties;
        this.outputFile = outputFile;
        this.overlayFile = overlayFile;
        this.orientation = orientation;
        this.startCallback = startCallback;
        this.finishCallback = finishCallback;
        this.phase = RecordPhase.IDLE;
        Size frameSize = properties.getSurfaceSize();
        this.nv21Buffer = new byte[frameSize.getWidth() * frameSize.getHeight() *
                ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        this.frame = new Frame(frameSize.getWidth(), frameSize.getHeight(), Frame.DEPTH_UBYTE, 2);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs after a camera switch. The filter is rebuilt because the new facing changes the hflip
     * step, and only then do frames resume in RECORDING. If the rebuild fails, the task stops.
     */
    private void beginRecording() {
        try {
            configureFilter();
            if (phase == RecordPhase.RESUMING) {
                phase = RecordPhase.RECORDING;
            }
        } catch (FrameFilter.Exception e) {
            Timber.e(e);
            stop(stopCallback -> {
            });
        }
    }

    /**
     * Output is a 4:3 crop of the surface height, and portrait swaps the sides, so 1920x1080 gives
     * 1440x1080 landscape or 1080x1440 portrait. Frame rate is the integer midpoint of the range,
     * so [15,30] gives 22. On failure startCallback gets false and, unless a stop is pending,
     * the task ends.
     */
    private void setupRecorder() {
        try {
            configureFilter();

            final Size size = properties.getSurfaceSize();
            final Range<Integer> range = properties.getVideoConfig().getBestFpsRange();
            final int frameRate = (range.getLower() + range.getUpper()) / 2;

            Timber.d("FPS %d", frameRate);

            if (orientation.isPortrait()) {
                recorder = new FFmpegFrameRecorder(outputFile, size.getHeight(), size.getHeight() * 4 / 3, 1);
            } else {
                recorder = new FFmpegFrameRecorder(outputFile, size.getHeight() * 4 / 3, size.getHeight(), 1);
            }

            recorder.setFormat("mp4");
            recorder.setFrameRate(frameRate);

            recorder.setVideoBitrate(properties.getPreviewConfig().getBitrate());

            recorder.setAudioBitrate(128000);
            recorder.setSampleRate(44100);

            recorder.start();

            if (phase == RecordPhase.STARTING) {
                phase = RecordPhase.RECORDING;
            }

        } catch (FrameFilter.Exception | FrameRecorder.Exception e) {
            Timber.e(e);
            try {
                if (filter != null) {
                    filter.stop();
                }
            } catch (FrameFilter.Exception e2) {
                Timber.e(e2);
            }
            if (startCallback != null) {
                startCallback.onComplete(false);
            }
            if (phase == RecordPhase.STARTING) {
                phase = RecordPhase.DONE;
                finishCallback.onComplete(null);
            }
        }
    }

    /**
     * Captures mono 16-bit audio at the recorder's sample rate for as long as the phase is active,
     * including PAUSED, so audio keeps flowing during a camera switch. The move to STOPPING ends
     * the loop and releases the microphone.
     */
    private void recordAudio() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        int sampleAudioRateInHz = recorder.getSampleRate();
        int bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleAudioRateInHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        ShortBuffer audioData = ShortBuffer.allocate(bufferSize);

        audioRecord.startRecording();

        while (this.phase == RecordPhase.RECORDING || this.phase == RecordPhase.PAUSED
                || this.phase == RecordPhase.RESUMING) {

            int bufferReadResult = audioRecord.read(audioData.array(), 0, audioData.capacity());
            ((Buffer) audioData).limit(Math.max(bufferReadResult, 0));

            if (bufferReadResult > 0) {
                try {
                    recorder.recordSamples(audioData);
                } catch (FrameRecorder.Exception e) {
                    Timber.e(e);
                }
            }
        }

        audioRecord.stop();
        audioRecord.release();
    }

    /**
     * The duration is 0 if the clock never started. The audio loop has already seen STOPPING, and
     * waiting up to a second for it to exit keeps it from writing samples into a stopped recorder.
     */
    private void finishRecording(Callback<Long> callback) {
        durationMs = startNanos > 0 ? (System.nanoTime() - startNanos) / 1000000 : 0;
        Timber.d("FPS: %f", (float) frameCount * 1000 / durationMs);

        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Timber.e(e);
        }

        try {
            filter.stop();
        } catch (FrameFilter.Exception e) {
            Timber.e(e);
        }

        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (FrameRecorder.Exception e) {
            Timber.e(e);
        }
        // DONE is set before both callbacks run, so isStopping stays true and no second stop is
        // attempted.
        phase = RecordPhase.DONE;
        callback.onComplete(durationMs);
        finishCallback.onComplete(null);
    }

    /**
     * Posted to the processing handler so any later stop posted there runs after setup has
     * finished.
     */
    private void scheduleRecorderSetup() {
        properties.getProcessingHandler().post(() -> setupRecorder());
    }

    private void startAudioThread() {
        executor.submit(() -> {
            recordAudio();
        });
    }

    /**
     * Builds the filter string from the current facing, overlay and orientation. For example, a
     * 1920x1080 input is cropped to a centred 1440x1080 and becomes 1080x1440 after a clockwise
     * transpose in portrait. Reverse landscape gets two clockwise transposes, which rotates it 180
     * degrees. Any previous filter is stopped before the new one replaces it.
     */
    private void configureFilter() throws FrameFilter.Exception {
        final Size size = properties.getSurfaceSize();
        final StringBuilder filterBuilder = new StringBuilder()
                .append("[in]crop=ih*4/3:ih");

        if (properties.getPreviewConfig().isFrontFacing()) {
            filterBuilder.append(",hflip");
        }

        if (overlayFile != null) {
            // The overlay is rotated counter-clockwise, scaled to the 4:3 video height, and
            // centred on the frame.
            filterBuilder
                    .append("[video]; movie=").append(overlayFile.getAbsolutePath())
                    .append(",loop=-1:1 [overlay]; [overlay]transpose=cclock[overlay];")
                    .append(" [overlay][video]scale2ref=w=ih*4/3:h=ih[overlay][video];")
                    .append(" [video][overlay]overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2");
        }

        if (orientation.isPortrait()) {
            filterBuilder.append("[video]; [video]transpose=clock");
        } else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
            filterBuilder.append("[video]; [video]transpose=clock,transpose=clock");
        }

        final String filterDescription = filterBuilder.toString();
        Timber.d("Filter: %s", filterDescription);
        Timber.d("Display: %d, Sensor: %d, Orientation: %s",
                properties.getPreviewConfig().getDisplayRotation(),
                properties.getVideoConfig().getCameraInfo().getSensorOrientation(),
                orientation);

        if (filter != null) {
            filter.stop();
        }
        filter = new FFmpegFrameFilter(filterDescription,
                size.getWidth(), // Input is the full frame; the filter crops it to 4:3
                size.getHeight());
        filter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
        filter.start();
    }

    /**
     * Both STOPPING and DONE count, so callers report a duration of 0 instead of stopping twice.
     */
    @Override
    public boolean isStopping() {
        return phase == RecordPhase.STOPPING || phase == RecordPhase.DONE;
    }

    /**
     * Works only in RECORDING. Each image is converted to NV21 in reused buffers. The first 13
     * frames warm up and are never recorded; after them the start callback gets true, the count
     * resets, and the clock and audio thread start.
     */
    @Override
    public void onImageAvailable(Image image) {
        if (this.phase == RecordPhase.RECORDING) {
            Rect cropRect = image.getCropRect();

            // assuming YUV_420_888 image format
            int imageFormat = image.getFormat();
            int width = cropRect.width();
            int height = cropRect.height();

            Image.Plane[] planes = image.getPlanes();

            int outputSize = width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8;
            if (this.nv21Buffer.length < outputSize) {
                this.nv21Buffer = new byte[outputSize];
            }
            if (this.rowStrideBuffer == null || this.rowStrideBuffer.length < planes[0].getRowStride()) {
                this.rowStrideBuffer = new byte[planes[0].getRowStride()];
            }
            PreviewUtil.Yuv420ImageToNV21Data(image, nv21Buffer, rowStrideBuffer);
            ((ByteBuffer) this.frame.image[0].position(0)).put(this.nv21Buffer, 0, outputSize);

            if (startNanos > 0) {
                try {
                    // Microseconds since the clock started. A frame is recorded only if its time
                    // is past the recorder's current timestamp; for example 33,000 against 0
                    // passes, while an equal or earlier value is dropped.
                    long recordingTimestamp = (System.nanoTime() - startNanos) / 1000;
                    if (recordingTimestamp > recorder.getTimestamp()) {
                        recorder.setTimestamp(recordingTimestamp);
                        filter.push(this.frame);
                        Frame outputFrame;
                        while ((outputFrame = filter.pull()) != null) {
                            recorder.record(outputFrame);
                        }
                    }
                } catch (FrameRecorder.Exception | FrameFilter.Exception e) {
                    Timber.e(e);
                }
            }

            ++frameCount;

            if (startNanos == 0 && frameCount > 12) {
                if (startCallback != null) {
                    startCallback.onComplete(true);
                }
                frameCount = 0;
                startNanos = System.nanoTime();
                startAudioThread();
            }
        }
    }

    /**
     * Only RECORDING pauses; incoming frames are then ignored while audio keeps running.
     */
    @Override
    public void pause() {
        if (phase == RecordPhase.RECORDING) {
            phase = RecordPhase.PAUSED;
        }
    }

    /**
     * The filter rebuild runs on the processing handler, and frames are accepted again only after
     * it succeeds.
     */
    @Override
    public void resume() {
        if (phase == RecordPhase.PAUSED) {
            phase = RecordPhase.RESUMING;
            properties.getProcessingHandler().post(() -> beginRecording());
        }
    }

    /**
     * Only an IDLE task starts, so a repeated call is ignored.
     */
    @Override
    public void start() {
        if (this.phase == RecordPhase.IDLE) {
            this.phase = RecordPhase.STARTING;
            scheduleRecorderSetup();
        }
    }

    /**
     * A stop during STARTING is queued behind the pending setup on the same handler. Setup then
     * sees STOPPING and leaves the phase alone before finishing runs. From IDLE, STOPPING or DONE
     * the caller gets 0 straight away.
     */
    @Override
    public void stop(Callback<Long> callback) {
        if (this.phase == RecordPhase.RECORDING || this.phase == RecordPhase.PAUSED ||
                this.phase == RecordPhase.RESUMING || this.phase == RecordPhase.STARTING) {
            this.phase = RecordPhase.STOPPING;
            properties.getProcessingHandler().post(() -> finishRecording(callback));
        } else {
            callback.onComplete(0L);
        }
    }

    private enum RecordPhase {
        IDLE, STARTING, RECORDING, PAUSED, RESUMING, STOPPING, DONE
    }
}
