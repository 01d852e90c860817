/*
 * Re-encodes a file that FFmpeg can read (logged as a GIF) into an H.264 MP4 in one blocking call,
 * reporting progress through the listener. A grabber is opened on one of the two files, and its
 * image size sets the size of the recorder opened on the other; frame rate and bitrate come from
 * the app's video config. Frames are copied in grab order with the grabber's timestamps, and both
 * native objects are released in the finally block whether or not the copy finished. The listener
 * first gets 0, then a final 1.0 on success or -1.0 after a grabber or recorder exception.
 */
package com.pelvovel.goldcamera.util;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.ui.CameraPlusUI;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

/**
 * Utility class for converting GIF to video
 */
public class GifToVideoUtil {
    public static void convertToVideo(File fileInput, File outputFile, long maxDuration, final Listener<Float> listener) {
        boolean success = true;
        // Routes FFmpeg's native log output into the Java logging callback so encoder and decoder
        // errors are visible.
        FFmpegLogCallback.set();
        float progress = 0;
        listener.onUpdate(progress);
        FFmpegFrameGrabber grabber = null;
        FFmpegFrameRecorder recorder = null;

        try {
            Timber.d("Converting GIF to video");
            long startTime = System.currentTimeMillis();
            grabber = new FFmpegFrameGrabber(outputFile);
            grabber.start();

            recorder = new FFmpegFrameRecorder(fileInput, grabber.getImageWidth(), grabber.getImageHeight());
            recorder.setFormat("mp4");
            recorder.setPixelFormat(avutil.AV_PIX_FMT_NV21);

            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(CameraPlusUI.getPlatform().getAppConfig().getVideoConfig().getFps());
            recorder.setVideoBitrate(CameraPlusUI.getPlatform().getAppConfig().getVideoConfig().getBitrate());
            // The x264 "veryfast" preset trades compression efficiency for encoding speed.
            recorder.setOption("preset", "veryfast");
            recorder.start();

            int currentFrame = -1;
            // Grabber timestamps are in microseconds, so maxDuration is taken as milliseconds and
            // scaled by 1000; with no positive limit, progress is measured against 10,000,000 µs
            // (10 s). Example: maxDuration 5000 gives 5,000,000, so a frame at 1,000,000 µs
            // reports 0.2.
            long totalDuration = maxDuration > 0 ? (maxDuration * 1000) : 10_000_000;
            Frame frame;

            while ((frame = grabber.grabFrame()) != null) {
                long timestamp = grabber.getTimestamp();
                recorder.setTimestamp(timestamp);
                int frameNumber = recorder.getFrameNumber();
                Timber.d("Frame %d", frameNumber);

                // currentFrame starts at -1, so the first frame (number 0) is always written;
                // after that a frame is written only if the recorder's frame number has moved past
                // the last one written, which skips grabbed frames that do not advance it.
                if (frameNumber > currentFrame) {
                    recorder.record(frame);
                    currentFrame = frameNumber;
                }

                // Report progress only in steps of at least 1%
                float currentProgress = timestamp / (float) totalDuration;
                // The < 1.0 bound keeps frames past totalDuration from reporting, so 1.0 is only
                // ever sent as the final success signal; e.g. after 0.20 was sent, the next report
                // needs at least 0.21.
                if (currentProgress >= 0.01f + progress && currentProgress < 1.0f) {
                    listener.onUpdate(currentProgress);
                    progress = currentProgress;
                }
            }

            recorder.stop();
            grabber.stop();
            Timber.d("Converting GIF done in %d ms", System.currentTimeMillis() - startTime);
        } catch (FrameGrabber.Exception | FrameRecorder.Exception e) {
            success = false;
            Timber.e(e);
        } finally {
            try {
                if (recorder != null) recorder.release();
            } catch (FrameRecorder.Exception e) {
                Timber.e(e);
            }
            try {
                if (grabber != null) grabber.release();
            } catch (FrameGrabber.Exception e) {
                Timber.e(e);
            }
        }

        // -1.0 tells the listener the conversion failed, since progress values are otherwise never
        // negative.
        listener.onUpdate(success ? 1.0f : -1.0f);
    }
}
