// Part of the camera stand-in (a device that can't be had under Robolectric): a capture session
// that runs. A frame clock (30 fps, or the request's top AE frame rate) takes one request per
// frame, single captures before the repeating request. For each it calls onCaptureStarted, sends
// a buffer of the made-up scene to every ImageReader the request targets, and calls
// onCaptureCompleted with the frame's AE and AF states. Whenever nothing is left to do (after
// configuration, after stopRepeating, after the last single capture) the session reports
// onReady. Callbacks run on the handlers given, as camera2's do; frames are dropped while the
// app has not taken the previous ones' results.
package com.pelvovel.stubs.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CaptureSessionShadow {
    private static final int DEFAULT_FPS = 30;
    // Results the app has not taken yet; past this the camera drops frames.
    private static final int MAX_UNDELIVERED = 3;
    private static final Set<CaptureSessionShadow> OPEN =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @RealObject
    private CameraCaptureSessionImpl session;

    private final Object lock = new Object();
    private final ArrayDeque<Request> singles = new ArrayDeque<>();
    private final AtomicInteger undelivered = new AtomicInteger();
    private Request repeating;
    private boolean closed;
    private boolean readyReported;
    private boolean inFlight;
    private int nextSequenceId;
    private long frameNumber;

    private CameraCaptureSession.StateCallback stateCallback;
    private Handler stateHandler;
    private boolean frontFacing;
    private int sensorOrientation;
    private AutoControls autoControls;
    private ScheduledExecutorService clock;

    private static final class Request {
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;
        final int sequenceId;

        Request(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler, int sequenceId) {
            this.request = request;
            this.callback = callback;
            this.handler = handler;
            this.sequenceId = sequenceId;
        }
    }

    /** Called by the device once it has made the session; configuration is reported on the handler. */
    void configure(CameraCharacteristics characteristics, CameraCaptureSession.StateCallback callback, Handler handler) {
        stateCallback = callback;
        stateHandler = handler;
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation == null ? 0 : orientation;
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        autoControls = new AutoControls(afModes != null && afModes.length > 1);
        clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Camera frames");
            thread.setDaemon(true);
            return thread;
        });
        OPEN.add(this);
        handler.post(() -> {
            callback.onConfigured(session);
            reportReadyIfIdle();
        });
        scheduleFrame(0);
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        synchronized (lock) {
            checkOpen();
            repeating = new Request(request, callback, callbackHandler(handler, callback), nextSequenceId++);
            readyReported = false;
            return repeating.sequenceId;
        }
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        synchronized (lock) {
            checkOpen();
            Request single = new Request(request, callback, callbackHandler(handler, callback), nextSequenceId++);
            singles.add(single);
            readyReported = false;
            return single.sequenceId;
        }
    }

    @Implementation
    protected void stopRepeating() {
        synchronized (lock) {
            checkOpen();
            repeating = null;
        }
        stateHandler.post(this::reportReadyIfIdle);
    }

    @Implementation
    protected void close() {
        if (shutDown() && stateHandler != null) {
            stateHandler.post(() -> stateCallback.onClosed(session));
        }
    }

    /** Stops the frame clock; false when the session was already closed. */
    private boolean shutDown() {
        synchronized (lock) {
            if (closed) {
                return false;
            }
            closed = true;
            repeating = null;
            singles.clear();
        }
        OPEN.remove(this);
        if (clock != null) {
            clock.shutdownNow();
        }
        return true;
    }

    @Resetter
    public static void reset() {
        synchronized (OPEN) {
            for (CaptureSessionShadow open : OPEN.toArray(new CaptureSessionShadow[0])) {
                open.shutDown();
            }
            OPEN.clear();
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    /** A null handler means the calling thread's looper, as in camera2. */
    private static Handler callbackHandler(Handler handler, CameraCaptureSession.CaptureCallback callback) {
        if (handler != null || callback == null) {
            return handler;
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalArgumentException("No handler given, and current thread has no looper!");
        }
        return new Handler(looper);
    }

    private void scheduleFrame(long delayMillis) {
        try {
            clock.schedule(this::frame, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Closed meanwhile.
        }
    }

    private void frame() {
        Request request;
        long number;
        synchronized (lock) {
            if (closed) {
                return;
            }
            request = null;
            if (undelivered.get() < MAX_UNDELIVERED) {
                request = singles.poll();
                if (request == null) {
                    request = repeating;
                }
            }
            inFlight = request != null;
            number = request == null ? frameNumber : frameNumber++;
        }
        int fps = DEFAULT_FPS;
        try {
            if (request != null) {
                fps = framesPerSecond(request.request);
                expose(request, number);
            }
        } catch (RuntimeException e) {
            // A frame that fails is lost; the camera goes on with the next.
            Log.e("FakeCamera", "Frame " + number + " failed", e);
        } finally {
            scheduleFrame(1000 / fps);
        }
    }

    private void expose(Request request, long number) {
        long timestamp = System.nanoTime();
        TotalCaptureResult result = autoControls.process(request.request, timestamp);
        Integer effect = request.request.get(CaptureRequest.CONTROL_EFFECT_MODE);
        Scene.Shot shot = new Scene.Shot(frontFacing, sensorOrientation, number,
                effect == null ? CaptureRequest.CONTROL_EFFECT_MODE_OFF : effect, timestamp);
        CameraCaptureSession.CaptureCallback callback = request.callback;
        if (callback != null) {
            request.handler.post(() -> callback.onCaptureStarted(session, request.request, timestamp, number));
        }
        for (Surface target : request.request.getTargets()) {
            CameraImageReaderShadow reader = CameraImageReaderShadow.of(target);
            if (reader != null) {
                reader.deliver(shot, target);
            }
        }
        undelivered.incrementAndGet();
        Runnable completed = () -> {
            undelivered.decrementAndGet();
            if (callback != null) {
                callback.onCaptureCompleted(session, request.request, result);
            }
        };
        if (callback != null) {
            request.handler.post(completed);
        } else {
            completed.run();
        }
        synchronized (lock) {
            inFlight = false;
        }
        // Runs after the completion on the same thread, so a request the app sends from
        // onCaptureCompleted keeps the session busy.
        stateHandler.post(this::reportReadyIfIdle);
    }

    private void reportReadyIfIdle() {
        synchronized (lock) {
            if (closed || readyReported || inFlight || repeating != null || !singles.isEmpty()) {
                return;
            }
            readyReported = true;
        }
        stateCallback.onReady(session);
    }

    private static int framesPerSecond(CaptureRequest request) {
        Range<Integer> range = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        return range == null || range.getUpper() <= 0 ? DEFAULT_FPS : Math.min(60, range.getUpper());
    }
}
