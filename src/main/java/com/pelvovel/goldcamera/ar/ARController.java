package com.pelvovel.goldcamera.ar;

import ai.deepar.ar.ARErrorType;
import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Image;

import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.ar.ARScene;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.goldcamera.GoldCamera;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Owns the DeepAR engine of the camera screen's AR mode and puts the scenes of AR frames into
 * it. The AR preview state drives the engine's camera input, rendering and capture.
 */
public class ARController implements AREventListener {
    private final Activity activity;
    private final DeepAR deepAR;
    /**
     * Effect slot names, each its own index ("0", "1", ...). Grows to the largest scene seen, so
     * clearing all of them also clears slots a smaller scene leaves unused.
     */
    private final List<String> effectSlots = new ArrayList<>();
    private FrameInfo currentFrame;

    public ARController(Activity activity) {
        this.activity = activity;
        deepAR = new DeepAR(activity);
        try {
            String licenseKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("DeepARKey");
            // The licence key is optional; without the meta-data entry DeepAR starts without one.
            if (licenseKey != null) {
                deepAR.setLicenseKey(licenseKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
        deepAR.setAntialiasingLevel(4);
        deepAR.initialize(activity, this);
        effectSlots.add("0");
    }

    public DeepAR getDeepAR() {
        return deepAR;
    }

    /**
     * Empties every effect slot, then fills them with the scene's assets once they are loaded.
     */
    public void loadScene(FrameInfo frame) {
        currentFrame = frame;
        for (String slot : effectSlots) {
            deepAR.switchEffect(slot, (String) null);
        }
        GoldCamera.getInstance().getPlatform().getARAssetRepository().loadScene(frame, false,
                (Resource<ARScene> resource) -> onSceneLoaded(frame, resource));
    }

    private void onSceneLoaded(FrameInfo frame, Resource<ARScene> resource) {
        // Scenes load asynchronously; only the most recently asked one is applied.
        if (resource.getStatus() == Resource.Status.SUCCESS && currentFrame == frame) {
            List<ARAsset> assets = resource.getData().getAssets();
            for (int i = 0; i < assets.size(); i++) {
                if (effectSlots.size() <= i) {
                    effectSlots.add(Integer.toString(i));
                }
                deepAR.switchEffect(effectSlots.get(i), assets.get(i).getPath());
            }
        }
    }

    @Override
    public void screenshotTaken(Bitmap bitmap) {
        Timber.v("AR screenshot taken");
    }

    @Override
    public void videoRecordingStarted() {
        Timber.d("AR video recording started");
    }

    @Override
    public void videoRecordingFinished() {
        Timber.d("AR video recording finished");
    }

    @Override
    public void videoRecordingFailed() {
        Timber.e("AR video recording failed");
    }

    @Override
    public void videoRecordingPrepared() {
        Timber.v("AR video recording prepared");
    }

    /**
     * Leaving AR mode releases the engine (camera.preview.ARController.stop), so it is started
     * again here for the next time AR mode is entered, with the last scene.
     */
    @Override
    public void shutdownFinished() {
        Timber.d("AR shutdown finished");
        deepAR.initialize(activity, this);
    }

    @Override
    public void initialized() {
        Timber.d("AR initialized");
        if (currentFrame != null) {
            loadScene(currentFrame);
        }
    }

    @Override
    public void faceVisibilityChanged(boolean visible) {
        Timber.v("Face visibility changed to %b", visible);
    }

    @Override
    public void imageVisibilityChanged(String image, boolean visible) {
        Timber.v("Image visibility %s changed to %b", image, visible);
    }

    @Override
    public void frameAvailable(Image image) {
        // Frames are not read back.
    }

    @Override
    public void error(ARErrorType errorType, String message) {
        Timber.e("AR error %s: %s", errorType, message);
    }

    @Override
    public void effectSwitched(String slot) {
        Timber.v("Effect switched to %s", slot);
    }
}
