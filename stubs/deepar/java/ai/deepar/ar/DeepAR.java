// Stand-in for the DeepAR engine (ai.deepar.ar.DeepAR), which is not to be had. It renders no
// effects: it records which effect file each slot holds, keeps the last camera frame it was given,
// turns that frame into the screenshot bitmap (NV21 to ARGB, turned upright and mirrored as the
// preview shows it, at the render surface's size) and records the frames it receives into an mp4
// with JavaCV/FFmpeg. Every
// event reaches the listener on the main thread, as the real engine's do.
package ai.deepar.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import timber.log.Timber;

public class DeepAR {
    private static final int VIDEO_FPS = 30;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Screenshots and the recorder run here, one at a time and in order, off the camera thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DeepAR stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean encodePending = new AtomicBoolean();
    private final Map<String, String> effects = new HashMap<>();
    private final Object frameLock = new Object();

    private volatile AREventListener listener;
    private volatile boolean initialized;
    private String licenseKey;
    private int antialiasingLevel;
    private int renderWidth;
    private int renderHeight;

    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int frameOrientation;
    private boolean frameMirrored;
    private boolean screenshotPending;

    // Touched on the worker thread only.
    private Recording recording;

    public DeepAR(Context context) {
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setAntialiasingLevel(int level) {
        antialiasingLevel = level;
    }

    public void initialize(Context context, AREventListener listener) {
        this.listener = listener;
        initialized = true;
        Timber.d("DeepAR stand-in initialized (licence key %s, antialiasing %d)",
                licenseKey == null ? "absent" : "set", antialiasingLevel);
        notifyListener(AREventListener::initialized);
    }

    public void setAREventListener(AREventListener listener) {
        this.listener = listener;
    }

    /**
     * A null surface detaches rendering. The size is what screenshots are made at.
     */
    public void setRenderSurface(Surface surface, int width, int height) {
        synchronized (frameLock) {
            renderWidth = surface == null ? 0 : width;
            renderHeight = surface == null ? 0 : height;
        }
    }

    /**
     * A null path empties the slot.
     */
    public void switchEffect(String slot, String path) {
        synchronized (effects) {
            if (path == null) {
                effects.remove(slot);
            } else {
                effects.put(slot, path);
            }
        }
        notifyListener(l -> l.effectSwitched(slot));
    }

    /**
     * Takes an NV21 frame; the caller may reuse its buffer once this returns.
     */
    public void receiveFrame(ByteBuffer data, int width, int height, int orientation, boolean mirror) {
        if (!initialized) {
            return;
        }
        int size = width * height * 3 / 2;
        synchronized (frameLock) {
            if (frame == null || frame.length != size) {
                frame = new byte[size];
            }
            ByteBuffer source = data.duplicate();
            source.position(0);
            source.get(frame, 0, size);
            frameWidth = width;
            frameHeight = height;
            frameOrientation = orientation;
            frameMirrored = mirror;
            if (screenshotPending) {
                screenshotPending = false;
                worker.execute(this::screenshot);
            }
        }
        // A frame that arrives while the previous one is still being encoded is not recorded,
        // as an encoder that falls behind drops frames.
        if (encodePending.compareAndSet(false, true)) {
            worker.execute(() -> {
                encodePending.set(false);
                encodeLatestFrame();
            });
        }
    }

    /**
     * Made from the last frame; before the first frame arrives, from that one.
     */
    public void takeScreenshot() {
        synchronized (frameLock) {
            if (frame == null) {
                screenshotPending = true;
                return;
            }
        }
        worker.execute(this::screenshot);
    }

    private void screenshot() {
        Bitmap bitmap;
        synchronized (frameLock) {
            if (frame == null) {
                return;
            }
            int width = renderWidth > 0 ? renderWidth : uprightWidth();
            int height = renderHeight > 0 ? renderHeight : uprightHeight();
            bitmap = Bitmap.createBitmap(renderFrame(width, height), width, height, Bitmap.Config.ARGB_8888);
        }
        notifyListener(l -> l.screenshotTaken(bitmap));
    }

    public void startVideoRecording(String path, int width, int height) {
        worker.execute(() -> {
            if (recording != null) {
                notifyListener(AREventListener::videoRecordingFailed);
                return;
            }
            Recording started = new Recording(path, width, height);
            try {
                started.start();
            } catch (FFmpegFrameRecorder.Exception | RuntimeException e) {
                Timber.e(e, "Could not start recording to %s", path);
                started.release();
                notifyListener(AREventListener::videoRecordingFailed);
                return;
            }
            recording = started;
            notifyListener(AREventListener::videoRecordingPrepared);
            notifyListener(AREventListener::videoRecordingStarted);
        });
    }

    public void pauseVideoRecording() {
        long now = System.nanoTime();
        worker.execute(() -> {
            if (recording != null && recording.pausedAt == 0) {
                recording.pausedAt = now;
            }
        });
    }

    public void resumeVideoRecording() {
        long now = System.nanoTime();
        worker.execute(() -> {
            if (recording != null && recording.pausedAt != 0) {
                recording.pausedNanos += now - recording.pausedAt;
                recording.pausedAt = 0;
            }
        });
    }

    public void stopVideoRecording() {
        worker.execute(this::finishRecording);
    }

    /**
     * Stops recording (the file is finished), forgets the effects and the last frame, and reports
     * shutdownFinished. initialize starts the engine again.
     */
    public void release() {
        initialized = false;
        synchronized (effects) {
            effects.clear();
        }
        synchronized (frameLock) {
            frame = null;
            screenshotPending = false;
            renderWidth = 0;
            renderHeight = 0;
        }
        AREventListener current = listener;
        worker.execute(() -> {
            finishRecording();
            mainHandler.post(() -> {
                if (current != null) {
                    current.shutdownFinished();
                }
            });
        });
    }

    private void finishRecording() {
        Recording finished = recording;
        if (finished == null) {
            return;
        }
        recording = null;
        try {
            // A recording that got no frame of its own still shows the picture on screen.
            if (finished.framesWritten == 0) {
                synchronized (frameLock) {
                    if (frame != null) {
                        finished.write(renderFrame(finished.width, finished.height), 0);
                    }
                }
            }
            finished.stop();
            notifyListener(AREventListener::videoRecordingFinished);
        } catch (FFmpegFrameRecorder.Exception | RuntimeException e) {
            Timber.e(e, "Could not finish recording %s", finished.path);
            notifyListener(AREventListener::videoRecordingFailed);
        } finally {
            finished.release();
        }
    }

    private void encodeLatestFrame() {
        Recording current = recording;
        if (current == null || current.pausedAt != 0) {
            return;
        }
        int[] pixels;
        synchronized (frameLock) {
            if (frame == null) {
                return;
            }
            pixels = renderFrame(current.width, current.height);
        }
        long micros = (System.nanoTime() - current.startedAt - current.pausedNanos) / 1000;
        try {
            current.write(pixels, micros);
        } catch (FFmpegFrameRecorder.Exception e) {
            Timber.e(e, "Could not record a frame");
        }
    }

    private int uprightWidth() {
        return frameOrientation % 180 == 0 ? frameWidth : frameHeight;
    }

    private int uprightHeight() {
        return frameOrientation % 180 == 0 ? frameHeight : frameWidth;
    }

    /**
     * The last frame as the preview shows it: turned clockwise by its orientation, mirrored when
     * asked, then scaled to fill width x height with the overflow cut off evenly on both sides.
     * Called with frameLock held.
     */
    private int[] renderFrame(int width, int height) {
        int uprightWidth = uprightWidth();
        int uprightHeight = uprightHeight();
        float scale = Math.max((float) width / uprightWidth, (float) height / uprightHeight);
        float offsetX = (uprightWidth - width / scale) / 2;
        float offsetY = (uprightHeight - height / scale) / 2;
        int chromaStart = frameWidth * frameHeight;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uy = Math.min(uprightHeight - 1, (int) (offsetY + (y + 0.5f) / scale));
            for (int x = 0; x < width; x++) {
                int ux = Math.min(uprightWidth - 1, (int) (offsetX + (x + 0.5f) / scale));
                if (frameMirrored) {
                    ux = uprightWidth - 1 - ux;
                }
                // Back from upright to sensor coordinates.
                int sx;
                int sy;
                switch (frameOrientation) {
                    case 90:
                        sx = uy;
                        sy = frameHeight - 1 - ux;
                        break;
                    case 180:
                        sx = frameWidth - 1 - ux;
                        sy = frameHeight - 1 - uy;
                        break;
                    case 270:
                        sx = frameWidth - 1 - uy;
                        sy = ux;
                        break;
                    default:
                        sx = ux;
                        sy = uy;
                        break;
                }
                int luma = frame[sy * frameWidth + sx] & 0xff;
                int chroma = chromaStart + (sy >> 1) * frameWidth + (sx & ~1);
                int v = (frame[chroma] & 0xff) - 128;
                int u = (frame[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    private void notifyListener(Consumer<AREventListener> event) {
        AREventListener current = listener;
        if (current != null) {
            mainHandler.post(() -> event.accept(current));
        }
    }

    /**
     * One mp4 being written; its clock leaves out the time spent paused.
     */
    private static final class Recording {
        final String path;
        final int width;
        final int height;
        FFmpegFrameRecorder recorder;
        Frame videoFrame;
        long startedAt;
        long pausedAt;
        long pausedNanos;
        int framesWritten;

        Recording(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }

        void start() throws FFmpegFrameRecorder.Exception {
            recorder = new FFmpegFrameRecorder(path, width, height, 0);
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(VIDEO_FPS);
            recorder.start();
            videoFrame = new Frame(width, height, Frame.DEPTH_UBYTE, 4);
            startedAt = System.nanoTime();
        }

        void write(int[] pixels, long micros) throws FFmpegFrameRecorder.Exception {
            // Timestamps must grow; a frame that would not move the clock on is left out.
            if (framesWritten > 0 && micros <= recorder.getTimestamp()) {
                return;
            }
            ByteBuffer bytes = (ByteBuffer) videoFrame.image[0];
            int stride = videoFrame.imageStride;
            for (int y = 0; y < height; y++) {
                bytes.position(y * stride);
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    bytes.put((byte) pixel);
                    bytes.put((byte) (pixel >> 8));
                    bytes.put((byte) (pixel >> 16));
                    bytes.put((byte) 0xff);
                }
            }
            bytes.position(0);
            recorder.setTimestamp(micros);
            recorder.record(videoFrame, avutil.AV_PIX_FMT_BGRA);
            framesWritten++;
        }

        void stop() throws FFmpegFrameRecorder.Exception {
            recorder.stop();
        }

        void release() {
            try {
                if (recorder != null) {
                    recorder.release();
                }
            } catch (FFmpegFrameRecorder.Exception e) {
                Timber.e(e);
            }
            if (videoFrame != null) {
                videoFrame.close();
            }
        }
    }
}
