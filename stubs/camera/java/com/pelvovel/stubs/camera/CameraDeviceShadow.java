// Part of the camera stand-in (a device that can't be had under Robolectric): Robolectric's
// camera device, with capture sessions that run (CaptureSessionShadow). A device keeps one
// session: making a new one closes the old one, and closing the device closes its session first.
package com.pelvovel.stubs.camera;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceShadow extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl device;
    private CameraCharacteristics characteristics;
    private CameraCaptureSessionImpl activeSession;

    @Override
    @Implementation
    protected void __constructor__(String cameraId, CameraDevice.StateCallback callback, Executor executor,
                                   CameraCharacteristics characteristics, CameraManager manager, int appTargetSdk,
                                   Context context, CameraDevice.CameraDeviceSetup setup) {
        super.__constructor__(cameraId, callback, executor, characteristics, manager, appTargetSdk, context, setup);
        init(cameraId, callback, executor, characteristics);
    }

    @Override
    @Implementation
    protected void __constructor__(String cameraId, CameraDevice.StateCallback callback, Executor executor,
                                   CameraCharacteristics characteristics, CameraManager manager, int appTargetSdk,
                                   Context context, CameraDevice.CameraDeviceSetup setup, boolean unused) {
        super.__constructor__(cameraId, callback, executor, characteristics, manager, appTargetSdk, context,
                setup, unused);
        init(cameraId, callback, executor, characteristics);
    }

    /**
     * The device's own constructor does not run under Robolectric, so the fields that getId,
     * createCaptureRequest and close read are set here; a closed device reports onClosed on the
     * executor its callback was opened with.
     */
    private void init(String cameraId, CameraDevice.StateCallback callback, Executor executor,
                      CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
        ReflectionHelpers.setField(device, "mCameraId", cameraId);
        ReflectionHelpers.setField(device, "mCharacteristics", characteristics);
        Runnable callOnClosed = () -> executor.execute(() -> callback.onClosed(device));
        ReflectionHelpers.setField(device, "mCallOnClosed", callOnClosed);
        if (ReflectionHelpers.getField(device, "mClosing") == null) {
            ReflectionHelpers.setField(device, "mClosing", new AtomicBoolean());
        }
    }

    /**
     * The outputs list is ignored, so the session always reports onConfigured and never
     * onConfigureFailed, even for surfaces a camera2 device would reject.
     */
    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) {
        checkIfCameraClosedOrInError();
        closeActiveSession();
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
        activeSession = session;
        CaptureSessionShadow shadow = Shadow.extract(session);
        shadow.configure(characteristics, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Override
    @Implementation
    protected void close() {
        closeActiveSession();
        super.close();
    }

    private void closeActiveSession() {
        if (activeSession != null) {
            activeSession.close();
            activeSession = null;
        }
    }
}
