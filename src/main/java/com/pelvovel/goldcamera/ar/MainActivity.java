/*
 * Runs a live DeepAR camera screen. CameraGrabber sends camera frames to DeepAR, and DeepAR draws
 * onto the SurfaceView once it is given a render surface. The observed check-in supplies the first
 * point of interest whose first frame is DeepAR content. That point's frames are loaded as scenes
 * through the asset repository, and horizontal swipes cycle through them. Screenshots are saved as
 * JPEGs through MediaSaver, with EXIF data from the active frame. Video recording moves through
 * STANDBY, RECORDING and SAVING, and DeepAR's callbacks bring the hidden buttons back; no frame
 * loads until DeepAR's initialized callback sets arInitialized.
 */
package com.pelvovel.goldcamera.ar;

import ai.deepar.ar.ARErrorType;
import ai.deepar.ar.AREventListener;
import ai.deepar.ar.CameraResolutionPreset;
import ai.deepar.ar.DeepAR;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.ar.ARScene;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MainActivity extends AbstractAppPauseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, AREventListener,
        SurfaceHolder.Callback {

    /**
     * recordingState stays null until initialized() sets STANDBY, so toggleRecording does nothing
     * before DeepAR is ready.
     */
    private enum RecordingState {
        STANDBY,
        RECORDING,
        SAVING
    }

    private DeepAR deepAR;
    private ImageButton captureButton;
    private ImageButton recordButton;
    private ImageButton switchCameraButton;
    private ImageButton closeButton;
    private LinearLayout bottomPanel;
    private RelativeLayout topPanel;
    private LinearLayout hintLayout;
    private TextView videoTimerText;
    private TextView hintText;
    private ImageView stopVideoButton;
    private long recordingStartTime = 0;
    private SurfaceView surfaceView;
    private RecordingState recordingState;
    private Handler handler = new Handler();
    private PointOfInterest pointOfInterest;
    /**
     * Slot names "0", "1", ... with one slot per scene asset. The list grows when a scene needs
     * more slots and never shrinks, so switchEffects clears every slot that has ever been used.
     */
    private List<String> effectNames;
    /**
     * Index of the active frame in pointOfInterest's frame list; applyExif also uses it to choose
     * which frame's EXIF data to write.
     */
    private int frameIndex = 0;
    private float touchStartX;
    private File videoFile;
    private MediaSaver mediaSaver;
    private CameraGrabber cameraGrabber;
    /**
     * surfaceSet becomes true once the current surface has been handed to DeepAR; arInitialized
     * becomes true after DeepAR's initialized callback.
     */
    private boolean surfaceSet, arInitialized;
    /**
     * The most recently requested frame; onSceneLoaded compares against it by reference and drops
     * scenes from earlier requests.
     */
    private FrameInfo currentFrame;
    private UserRepository userRepository;
    private CameraPlusPlatform platform;
    private ARAssetRepository arAssetRepository;

    /**
     * Shows the elapsed time as mm:ss and posts itself again every 100 ms while recording. For
     * example, 125,400 ms elapsed gives 125 s, which shows as "02:05".
     */
    private Runnable timerTask = new Runnable() {
        long elapsedMillis = 0;

        @Override
        public void run() {

            elapsedMillis = SystemClock.uptimeMillis() - recordingStartTime;
            int totalSeconds = (int) ((elapsedMillis) / 1000);

            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;

            videoTimerText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));

            if(recordingState == RecordingState.RECORDING) {
                handler.postDelayed(this, 100L);
            }
        }
    };

    /**
     * Takes the first point whose first frame is DEEP_AR content and restarts at frame 0. If
     * DeepAR is not ready yet, initialized() loads that frame later. If no point matches, the
     * previous pointOfInterest is kept.
     */
    private void loadCheckin(Checkin checkin) {
        for (PointOfInterest poi : checkin.getPois()) {
            if (poi.getFrameInfoList().size() > 0 &&
                    poi.getFrameInfoList().get(0).getContentType() == ContentType.DEEP_AR) {
                pointOfInterest = poi;
                frameIndex = 0;
                if (arInitialized) {
                    loadFrame(poi.getFrameInfoList().get(0));
                }
                break;
            }
        }
    }

    private void onPhotoUriReady(Uri uri){
        // A null URI means nothing was saved, so no EXIF data is written.
        if(uri == null) {
            return;
        }

        applyExif(uri, frameIndex);
    }

    private void onCaptureClick(View v){
        // The screenshot arrives later in screenshotTaken; the shutter animation plays on the
        // preview in the meantime.
        deepAR.takeScreenshot();
        Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.camera_shutter);
        surfaceView.startAnimation(animation);
    }

    private void onRecordClick(View v){
        // When this check fails, recording can still start: the granted branch of
        // onRequestPermissionsResult also calls toggleRecording.
        if (PermissionHelper.checkAudioPermission(MainActivity.this)) {
            toggleRecording();
        }
    }

    private void onStopVideoClick(View v){
        toggleRecording();
    }

    private void onSwitchCameraClick(View v){
        int cameraDevice = cameraGrabber.getCurrCameraDevice();
        // Flips between device 0 and 1. Any current value other than 1 maps to 1.
        int newCameraDevice = cameraDevice == 1 ? 0 : 1;
        cameraGrabber.changeCameraDevice(newCameraDevice);
    }

    private void onCloseClick(View v) {
        // The camera is stopped before DeepAR is released, so no further frames are pushed into
        // the released instance.
        stopCameraGrabber();
        deepAR.release();
        finish();
    }

    private void loadFrame(FrameInfo frame) {
        // currentFrame is set before the asynchronous load so that onSceneLoaded can tell which
        // result is current. switchEffects empties every slot first, so the previous frame's
        // effects disappear while the new scene loads.
        currentFrame = frame;
        switchEffects();
        arAssetRepository.loadScene(frame, false,
                (Resource<ARScene> sceneResource) -> onSceneLoaded(frame, sceneResource));
    }

    private void toggleRecording() {
        if (recordingState == RecordingState.STANDBY) {
            recordingState = RecordingState.RECORDING;
            closeButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);
            captureButton.setVisibility(View.INVISIBLE);
            switchCameraButton.setVisibility(View.INVISIBLE);
            stopVideoButton.setVisibility(View.VISIBLE);
            videoTimerText.setVisibility(View.VISIBLE);
            // The video goes to a timestamped .mp4 in DCIM/Camera at 480x640. videoFile keeps the
            // path for the media scan in videoRecordingFinished, and the timer starts at once with
            // a zero delay.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date());
            File sd = new File(Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
                    + File.separator + "Camera");
            sd.mkdirs();
            String path = sd + File.separator + "Camera_" + timeStamp + ".mp4";
            deepAR.startVideoRecording(path, 480, 640);
            videoFile = new File(path);
            recordingStartTime = SystemClock.uptimeMillis();
            handler.postDelayed(timerTask, 0);

        } else if (recordingState == RecordingState.RECORDING) {
            // While SAVING, further taps are ignored. The hidden buttons only come back in
            // videoRecordingFinished or videoRecordingFailed.
            recordingState = RecordingState.SAVING;
            stopVideoButton.setVisibility(View.INVISIBLE);
            videoTimerText.setVisibility(View.INVISIBLE);
            deepAR.stopVideoRecording();
        }
    }

    private void stopCameraGrabber() {
        // Detaching the frame receiver first stops frames reaching DeepAR during teardown. Setting
        // the field to null makes repeated calls from close, back and onStop do nothing.
        if (cameraGrabber != null) {
            cameraGrabber.setFrameReceiver(null);
            cameraGrabber.stopPreview();
            cameraGrabber.releaseCamera();
            cameraGrabber = null;
        }
    }

    private void applyExif(Uri uri, int activeEffect) {
        // activeEffect is frameIndex at the moment the saved URI comes back, so it names the frame
        // shown at that moment. Without a point of interest, a null frame is passed along with the
        // user's location.
        GeoLocation geoLocation = userRepository.getUser().getGeoLocation();

        ExifUtil.applyExifToPhoto(uri, pointOfInterest != null ? pointOfInterest.getFrameInfoList().get(activeEffect) : null,
                geoLocation, this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are found before listeners are bound because the listeners use the button fields.
        // effectNames starts with slot "0", so switchEffects always has at least one slot to
        // clear.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_ar);

        findViews();
        mediaSaver = new MediaSaver(getContentResolver());
        bindClickListeners();

        effectNames = new ArrayList<>();
        effectNames.add(Integer.toString(effectNames.size()));
        platform = GoldCamera.getInstance().getPlatform();
        userRepository = platform.getUserRepository();

        try {
            // Reads the DeepAR key from the app's manifest metadata. If the package lookup fails,
            // the activity finishes.
            String licenseKey = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("DeepARKey");
            deepAR = new DeepAR(this);
            // The license is set only when the metadata contains a key. initialize later reports
            // back through initialized() or error().
            if (licenseKey != null) {
                deepAR.setLicenseKey(licenseKey);
            }
            deepAR.setAntialiasingLevel(4);
            deepAR.initialize(this, this);
            arAssetRepository = platform.getARAssetRepository();
            // The check-in is observed with this activity as lifecycle owner, so loadCheckin runs
            // on updates only while the activity is active.
            platform.getCheckinController().getCheckin().observe(this, this::loadCheckin);

        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
        }
    }

    private void applyPanelHeights() {
        // Panel heights come from the launching intent. When extras exist but a key is missing,
        // Bundle.getInt returns 0 and that panel gets zero height.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            topPanel.getLayoutParams().height = extras.getInt("topPanelHeight");
            topPanel.requestLayout();
            bottomPanel.getLayoutParams().height = extras.getInt("bottomPanelHeight");
            bottomPanel.requestLayout();
        }
    }

    private void bindClickListeners() {
        captureButton.setOnClickListener(v -> onCaptureClick(v));
        recordButton.setOnClickListener(v -> onRecordClick(v));
        stopVideoButton.setOnClickListener(v -> onStopVideoClick(v));
        switchCameraButton.setOnClickListener(v -> onSwitchCameraClick(v));
        closeButton.setOnClickListener(v -> onCloseClick(v));
    }

    private void showHint(FrameInfo frameInfo) {
        // An empty hint hides the hint bar. Otherwise the text is shown and hideHint runs 3
        // seconds later.
        if (!frameInfo.getHint().isEmpty()) {
            hintLayout.setVisibility(View.VISIBLE);
            hintText.setText(frameInfo.getHint());
            scheduleHintHide();
        } else {
            hintLayout.setVisibility(View.GONE);
        }
    }

    private void switchEffects() {
        for (String effect: effectNames) {
            // Passing a null path to every known slot clears all effects before a new scene is
            // applied.
            deepAR.switchEffect(effect, (String)null);
        }
    }

    private void scheduleHintHide() {
        // The delayed hide goes to a Handler made on the calling thread; showHint is reached
        // through hintLayout.post, so that is the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(this::hideHint, 3000);
    }

    private void findViews() {
        closeButton = findViewById(R.id.imgButtonClose);
        topPanel = findViewById(R.id.cameraTopPanel);
        videoTimerText = findViewById(R.id.imgVideoTimer);
        stopVideoButton = findViewById(R.id.imgButtonStopVideo);
        bottomPanel = findViewById(R.id.linearLayoutCameraBottomSettings);
        hintLayout = findViewById(R.id.linearLayoutHint);
        // The hint bar is drawn 55% opaque.
        hintLayout.setAlpha((float)0.55);
        hintText = findViewById(R.id.textViewHint);
        surfaceView = findViewById(R.id.surface);
        captureButton = findViewById(R.id.captureButton);
        recordButton = findViewById(R.id.recordButton);
        switchCameraButton = findViewById(R.id.switchCamera);

        applyPanelHeights();
    }

    /**
     * Nothing happens before DeepAR is ready or without a point of interest. Otherwise the index
     * wraps forward: with 3 frames, index 2 goes to 3 and then back to 0.
     */
    private void showNextFrame() {
        int currentFrameIndex = frameIndex;
        if (arInitialized && pointOfInterest != null) {

            frameIndex = currentFrameIndex + 1;
            if (frameIndex >= pointOfInterest.getFrameInfoList().size())
                frameIndex = 0;
            loadFrame(pointOfInterest.getFrameInfoList().get(frameIndex));
        }
    }

    private void showPreviousFrame() {
        int currentFrameIndex = frameIndex;
        if (arInitialized && pointOfInterest != null) {

            // Wraps backward: with 3 frames, index 0 goes to -1 and then to 2.
            frameIndex = currentFrameIndex - 1;
            if (frameIndex < 0)
                frameIndex = pointOfInterest.getFrameInfoList().size() - 1;
            loadFrame(pointOfInterest.getFrameInfoList().get(frameIndex));
        }
    }

    private void hideHint() {
        // The visibility check stops a hint that is already hidden from fading out again.
        if (hintLayout.getVisibility() == View.VISIBLE) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            hintLayout.startAnimation(fadeOutAnimation);
            hintLayout.setVisibility(View.GONE);
        }
    }

    private void onSceneLoaded(FrameInfo frame, Resource<ARScene> resource) {
        // Failed loads, and scenes for a frame that is no longer current, are ignored.
        if (resource.getStatus() == Resource.Status.SUCCESS && currentFrame == frame) {
            List<ARAsset> assetList = resource.getData().getAssets();

            // Asset i goes into slot i, and missing slots are added on demand. For example, 3
            // assets with only slot "0" known adds "1" and "2".
            for(int i = 0; i < assetList.size(); ++i) {
                if (effectNames.size() <= i) {
                    effectNames.add(Integer.toString(effectNames.size()));
                }
                deepAR.switchEffect(effectNames.get(i), assetList.get(i).getPath());
            }
            // Posting through the view runs the hint on the UI thread after the effects are
            // switched.
            hintLayout.post(() -> showHintFor(frame));
        }
    }

    private void showHintFor(FrameInfo frame) {
        showHint(frame);
    }

    @Override
    public void onBackPressed() {
        stopCameraGrabber();
        deepAR.release();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // 6 is the audio permission request used for video recording
        if (requestCode == 6 && grantResults.length > 0) {
            // Only the first grant result is checked; a denial opens the settings prompt instead
            // of recording.
            boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted) {
                toggleRecording();
            } else {
                PermissionHelper.showSettingAlertPermission(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new grabber is built on every start because onStop releases the old one and sets the
        // field to null. The preview starts only after the camera reports it is initialized, with
        // DeepAR set as the frame receiver.
        cameraGrabber = new CameraGrabber();
        cameraGrabber.setResolutionPreset(CameraResolutionPreset.P640x480);
        cameraGrabber.initCamera(new CameraGrabber.Listener() {
            @Override
            public void onCameraInitialized() {
                cameraGrabber.setFrameReceiver(deepAR);
                cameraGrabber.startPreview();
                Timber.d("AR Camera initialized");
            }

            @Override
            public void onCameraError(String s) {
                Timber.d("AR Camera error: %s", s);
            }
        });

        // Registered here and removed in onStop, so surface events are handled only while the
        // activity is started.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopCameraGrabber();
        surfaceView.getHolder().removeCallback(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A horizontal swipe of more than 100 px changes the frame. Swiping left shows the next
        // frame and swiping right shows the previous one. For example, down at x=500 and up at
        // x=350 gives -150, which shows the next frame.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchEndX = event.getRawX();
            float deltaX = touchEndX - touchStartX;

            if (Math.abs(deltaX) > 100.0f) {
                if (deltaX < 0) {
                    showNextFrame();
                } else if (deltaX > 0) {
                    showPreviousFrame();
                }
            }
        }
        // Every touch is consumed so that the ACTION_UP matching the stored ACTION_DOWN is
        // received.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Goes back to sticky immersive fullscreen each time the window regains focus.
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // AREventListener methods

    @Override
    public void error(ARErrorType arErrorType, String s) {

    }

    @Override
    public void initialized() {
        Timber.d("AR initialized");
        // Setting STANDBY is what allows recording. If the check-in arrived before initialization,
        // its first frame is loaded now; otherwise loadCheckin loads it when the check-in arrives.
        recordingState = RecordingState.STANDBY;
        arInitialized = true;
        if (pointOfInterest != null) {
            loadFrame(pointOfInterest.getFrameInfoList().get(0));
        }
    }

    @Override
    public void faceVisibilityChanged(boolean b) {
        Timber.v("Face visibility changed to %b", b);
    }

    @Override
    public void imageVisibilityChanged(String s, boolean b) {
        Timber.v("Image visibility %s changed to %b", s, b);
    }

    @Override
    public void frameAvailable(Image image) {

    }

    @Override
    public void screenshotTaken(Bitmap bitmap) {
        // The DeepAR bitmap is compressed to a JPEG at quality 100 in memory before saving. The
        // toast is shown before the save finishes.
        ByteArrayOutputStream imageData = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageData);
        byte[] data = imageData.toByteArray();
        Toast.makeText(this, getResources().getString(R.string.screenshot_saved),
                Toast.LENGTH_SHORT).show();
        String format = "Camera_%s";
        // Milliseconds in the name keep quick successive shots from sharing a file name.
        String fileName = String.format(format, new SimpleDateFormat(
                "yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()));
        long timestamp = System.currentTimeMillis();
        // The same wall-clock time is passed for both time arguments, the size comes from the
        // measured surface, and orientation is 0. onPhotoUriReady receives the resulting URI so
        // the EXIF data can be added.
        mediaSaver
                .addImage(data, fileName, timestamp, timestamp,
                        userRepository.getUser().getGeoLocation().getLocation(),
                        "Created by Camera+", surfaceView.getMeasuredWidth(),
                        surfaceView.getMeasuredHeight(), 0, this::onPhotoUriReady );

    }

    @Override
    public void videoRecordingStarted() {
        Timber.d("AR video recording started");
    }

    @Override
    public void videoRecordingFinished() {
        Timber.d("AR video recording finished");
        // The media scan broadcast lets the gallery pick up the new file. The stop button and
        // timer were already hidden in toggleRecording, so only the other buttons are shown again
        // here.
        if (videoFile != null) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(videoFile)));
            videoFile = null;
        }
        Toast.makeText(this, "Video saved to gallery", Toast.LENGTH_SHORT).show();
        recordingState = RecordingState.STANDBY;
        closeButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void videoRecordingFailed() {
        Timber.e("AR video recording failed");
        // Failure can happen while still RECORDING, so the stop button and timer are hidden here
        // as well as the other buttons being restored.
        recordingState = RecordingState.STANDBY;
        stopVideoButton.setVisibility(View.INVISIBLE);
        videoTimerText.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void videoRecordingPrepared() {
        Timber.v("AR video recording prepared");
    }

    @Override
    public void shutdownFinished() {
        Timber.v("AR shutdown finished");
    }

    @Override
    public void effectSwitched(String s) {
        Timber.v("Effect switched to %s", s);
    }

    // SurfaceHolder.Callback methods
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.v("AR surface created");
        // Clearing the flag means the next surfaceChanged hands the new surface to DeepAR.
        surfaceSet = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.v("AR surface changed");
        // The render surface is handed to DeepAR only on the first surfaceChanged call after each
        // surfaceCreated. Later size changes do not reach it.
        if (!surfaceSet) {
            surfaceSet = true;
            deepAR.setRenderSurface(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.v("AR surface destroyed");
        // DeepAR is detached from the surface before that surface is destroyed.
        deepAR.setRenderSurface(null, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases DeepAR when the activity is destroyed; the close and back handlers also release
        // it before finishing.
        deepAR.release();
    }
}
