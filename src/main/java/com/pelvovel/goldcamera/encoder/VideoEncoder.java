/*
 * Owns a dedicated HandlerThread. Work posted through getHandler or load runs one task at a time
 * on that thread, away from the caller's thread. load loads the FFmpeg native libraries and then
 * starts and stops a rotate filter and a recorder once, logging any failure. release stops the
 * thread, and the handler must not be used after that.
 */
package com.pelvovel.goldcamera.encoder;

import android.os.Handler;
import android.os.HandlerThread;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class VideoEncoder {

    private HandlerThread handlerThread;
    private Handler handler;

    public VideoEncoder() {
        handlerThread = new HandlerThread("VideoEncoder.Handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns at once. The native load runs first on the worker thread, ahead of the JavaCV
     * objects that need it.
     */
    public void load() {
        handler.post(() -> {
            Loader.load(ffmpeg.class);

            try {
                FFmpegFrameFilter filter = new FFmpegFrameFilter("rotate=90", 1080, 1440);
                filter.start();

                // The final 0 is the audio channel count, so the recorder is set up with no audio
                // track.
                FFmpegFrameRecorder recorder = new FFmpegFrameRecorder("test.mp4", 1080, 1440, 0);
                try {
                    recorder.start();
                } finally {
                    filter.stop();
                }
                recorder.stop();
            } catch (FrameRecorder.Exception e) {
                Timber.e(e, "FFmpeg filter/recorder test failed");
            } catch (FrameFilter.Exception e) {
                Timber.e(e, "FFmpeg filter/recorder test failed");
            }
        });
    }

    public void release() {
        // Clean up the handler thread
        if (handlerThread != null) {
            // quitSafely lets messages that are already due run first, and join then waits for the
            // thread to end. The fields are cleared only after join, so a second call does
            // nothing, while an interrupted join leaves them set.
            handlerThread.quitSafely();
            try {
                handlerThread.join();
                handlerThread = null;
                handler = null;
            } catch (InterruptedException e) {
                Timber.e(e);
            }
        }
    }
}
