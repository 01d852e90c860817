/*
 * Opens, tracks and closes one camera2 device at a time, and lists the device's built-in cameras.
 * The controller passes itself to CameraManager.openCamera as the state callback. Its onOpened,
 * onDisconnected, onError and onClosed methods update the shared device, opened and
 * currentCameraInfo state, and resolve whichever pending open or close callback is stored. Callers
 * use getCameraInfoList to choose a CameraInfo, pass it to open, and later call close. A null
 * device delivered to an open callback signals failure.
 */
package com.pelvovel.goldcamera.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.preview.EffectAndModeMap;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Control camera device based on device characteristics
 */
public class CameraController extends CameraDevice.StateCallback {
    private CameraDevice device;
    private CameraManager cameraManager;
    private CameraInfo currentCameraInfo;
    private Callback<CameraDevice> openCallback;
    private Callback<Void> closeCallback;
    private List<CameraInfo> cameraInfoList;
    /**
     * Becomes true only in onOpened, and becomes false as soon as close starts, on disconnect, on
     * error, or in onClosed.
     */
    private boolean opened;

    public CameraController(Activity activity) {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * When a camera is open, the callback is held until onClosed fires and is then completed with
     * null. Otherwise it is completed at once. Clearing opened before device.close() makes an
     * overlapping open start a fresh openCamera call instead of returning the closing device.
     */
    public void close(Callback<Void> callback) {
        if (opened) {
            opened = false;
            closeCallback = callback;
            device.close();
        } else {
            closeCallback = null;
            callback.onComplete(null);
        }
    }

    /**
     * Built once and cached, including when CameraAccessException stops enumeration partway. In
     * that case later calls return the partial list without retrying. The list is never null.
     */
    @NonNull
    public List<CameraInfo> getCameraInfoList() {

        if (cameraInfoList == null) {
            cameraInfoList = new ArrayList<>();
            try {
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                    Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // External cameras and cameras with unknown facing are left out, so only front
                    // and back lenses are listed.
                    if (cameraFacing == null || cameraFacing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        continue;
                    }

                    StreamConfigurationMap streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (streamConfigMap == null) {
                        continue;
                    }

                    boolean cameraFrontFacing = (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT);
                    Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // Missing characteristics get defaults: orientation 0, no flash, and a max
                    // zoom of 1.0. The fps ranges, however, may be passed on as null.
                    if(sensorOrientation == null){
                        sensorOrientation = 0;
                    }
                    // Available sizes are the YUV_420_888 output sizes.
                    Size[] sizes = streamConfigMap.getOutputSizes(ImageFormat.YUV_420_888);

                    Boolean availabilityFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if(availabilityFlash == null){
                        availabilityFlash = false;
                    }
                    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    SparseArray<String> effectSparseArray = new SparseArray<>();
                    int[] effects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
                    if(effects != null){
                        for(int effect : effects){
                            // Only effects and scene modes that have a name in EffectAndModeMap
                            // are kept. Unknown values are dropped.
                            String name = EffectAndModeMap.EFFECTS_MAP.get(effect);
                            if(name != null){
                                effectSparseArray.put(effect, name);
                            }
                        }
                    }

                    SparseArray<String> modeSparseArray = new SparseArray<>();
                    int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                    if(modes != null){
                        for(int mode : modes){
                            String name = EffectAndModeMap.MODES_MAP.get(mode);
                            if(name != null){
                                modeSparseArray.put(mode, name);
                            }
                        }
                    }

                    Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    if(maxZoom == null){
                        maxZoom = 1.0f;
                    }

                    boolean hasFocusControl = false;
                    Integer afRegion = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                    Integer aeRegion = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                    // Focus control requires at least one metering region for both autofocus and
                    // auto-exposure.
                    if(afRegion != null && aeRegion != null && afRegion >= 1 && aeRegion >= 1){
                        hasFocusControl = true;
                    }


                    CameraInfo cameraInfo = new CameraInfo(
                            id, cameraFrontFacing, availabilityFlash, sensorOrientation,  sizes, fpsRanges, effectSparseArray, modeSparseArray, rect, maxZoom, hasFocusControl
                    );
                    cameraInfoList.add(cameraInfo);
                }
            } catch (CameraAccessException exception) {
                Timber.e(exception);
            }
        }

        return cameraInfoList;
    }

    public CameraInfo getCurrentCameraInfo() {
        return currentCameraInfo;
    }

    public CameraDevice getDevice() {
        return device;
    }

    @Override
    public void onClosed(@NonNull CameraDevice camera) {
        Timber.v("Camera closed %s", camera.getId());
        device = null;
        opened = false;
        currentCameraInfo = null;

        // Only a close started through close() has a callback waiting here.
        if (closeCallback != null) {
            closeCallback.onComplete(null);
            closeCallback = null;
        }
    }

    /**
     * A disconnect resolves the pending open callback with null, so a caller still waiting on open
     * sees the failure.
     */
    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        Timber.v("Camera disconnected %s", camera.getId());
        camera.close();
        device = null;
        opened = false;
        currentCameraInfo = null;

        if (openCallback != null) {
            openCallback.onComplete(null);
            openCallback = null;
        }
    }

    /**
     * Handled the same way as a disconnect. The error code is only logged.
     */
    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        Timber.v("Camera error %s %d", camera.getId(), error);
        camera.close();
        device = null;
        opened = false;
        currentCameraInfo = null;

        if (openCallback != null) {
            openCallback.onComplete(null);
            openCallback = null;
        }
    }

    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        Timber.v("Camera opened %s", camera.getId());
        device = camera;
        opened = true;

        if (openCallback != null) {
            openCallback.onComplete(camera);
            openCallback = null;
        }
    }

    /**
     * The permission lint check is suppressed, so callers must hold the camera permission before
     * calling. Only one pending open callback is kept, and a second call made before onOpened
     * replaces it.
     */
    @SuppressLint ("MissingPermission")
    public void open(CameraInfo cameraInfo, Handler backgroundHandler, Callback<CameraDevice> callback) {
        if (!opened) {
            openCallback = callback;
            // Set before openCamera so that getCurrentCameraInfo reflects the requested camera
            // while the open is in progress. It is reset on every failure path.
            currentCameraInfo = cameraInfo;

            try {
                cameraManager.openCamera(cameraInfo.getId(), this, backgroundHandler);
            } catch (CameraAccessException exception) {
                Timber.e(exception);
                currentCameraInfo = null;
                openCallback = null;
                callback.onComplete(null);
            }
        } else {
            // When a device is already open, the current one is returned and cameraInfo is
            // ignored. Switching cameras therefore needs close first.
            openCallback = null;
            callback.onComplete(device);
        }
    }
}
