/*
 * Drives the bottom bar of the camera: mode buttons, capture button, camera switch and gallery
 * shortcut. onCreateView inflates the layout, wires click handlers and builds the
 * GifRecordButtonController; onActivityCreated then takes the activity-scoped BottomBarViewModel
 * and observes its LiveData, so the views must already be bound. Mode clicks only write a
 * CaptureMode to the view model, and the change comes back through onCaptureModeChanged, which
 * restyles the buttons and reapplies the current record state via updateRecordState. Capture,
 * switch and gallery taps go to the host activity when it implements OnCameraButtonListener.
 */
package com.pelvovel.goldcamera.camerabottombar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;
import com.pelvovel.cameraplus.ui.util.MathUtils;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.camera.preview.CaptureMode;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.gallery.GalleryActivity;
import com.pelvovel.goldcamera.root.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class BottomBarFragment extends Fragment {
    /**
     * Last record state applied by updateRecordState; null, set in Photo mode, makes the next
     * non-Photo state draw the static start icon.
     */
    private RecordState recordState;
    private ImageButton photoModeButton;
    private ImageButton videoModeButton;
    private ImageButton gifModeButton;
    private ImageButton cameraButton;
    /**
     * True after the boomerang or reset button; passed to animateSideButtons, and cleared by the
     * photo, video and GIF buttons and by the AR fallback.
     */
    private boolean gifModeActive = false;

    private BottomBarViewModel viewModel;

    private View rootView;
    private ImageButton galleryButton;
    private ImageView galleryFeatureDot;
    /**
     * Views turned together on orientation changes; element 0, toggleButton, supplies the
     * reference angle.
     */
    private List<View> rotatingViews;
    private View galleryContainer;
    private View galleryLaunchContainer;
    private ImageButton toggleButton;
    private ImageButton galleryThumbnailButton;
    private ImageView galleryFeatureDotImage;
    private Group launchViewsGroup;
    private Group defaultViewsGroup;
    /**
     * Mode last delivered by the view model; updateRecordState branches on it.
     */
    private CaptureMode captureMode;

    private GifRecordButtonController captureButtonController;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so every component using the same activity shares this instance
        // and its LiveData.
        viewModel = ViewModelProviders.of(requireActivity()).get(BottomBarViewModel.class);
        viewModel.getOrientation().observe(this.getViewLifecycleOwner(), this::onOrientationChanged);
        viewModel.isBarVisible().observe(this.getViewLifecycleOwner(), this::onBarVisibilityChanged);
        viewModel.isGalleryFeatureDotVisible().observe(this.getViewLifecycleOwner(), this::onGalleryFeatureDotChanged);
        viewModel.getCaptureMode().observe(this.getViewLifecycleOwner(), this::onCaptureModeChanged);
        viewModel.isArMode().observe(this.getViewLifecycleOwner(), this::onArModeChanged);
        viewModel.getRecordState().observe(this.getViewLifecycleOwner(), this::updateRecordState);
        CameraPlusUI.getMediaRepository().getMediaItems().observe(this.getViewLifecycleOwner(), this::onMediaItemsChanged);
        // In the launched app state the launch group replaces the default views and the
        // switch-camera button is hidden.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            launchViewsGroup.setVisibility(View.VISIBLE);
            defaultViewsGroup.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears gifModeActive so animateSideButtons gets false; the new mode reaches
     * onCaptureModeChanged through the observer.
     */
    private void onGifModeClick(View view) {
        gifModeActive = false;
        viewModel.setCaptureMode(CaptureMode.GIF);
    }

    private void onVideoModeClick(View view) {
        gifModeActive = false;
        viewModel.setCaptureMode(CaptureMode.Video);
    }

    private void onPhotoModeClick(View view) {
        gifModeActive = false;
        viewModel.setCaptureMode(CaptureMode.Photo);
    }

    private void onGalleryThumbnailClick(View view) {
        notifyCameraButton(CameraButton.GALLERY);
        openGallery();
    }

    private void onGalleryClick(View view) {
        notifyCameraButton(CameraButton.GALLERY);
        openGallery();
    }

    private void onCameraClick(View view) {
        if(captureMode != CaptureMode.GIF && captureMode != CaptureMode.Boomerang ) {
            // only non-GIF/Boomerang modes give haptic feedback
            cameraButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            notifyCameraButton(CameraButton.ACTION);
        }else{
            // In GIF and Boomerang a tap only shows a hint; recording is started and ended by the
            // controller's RecordListener.
            captureButtonController.showGifHint();
        }
    }

    private void onSwitchCameraClick(View view) {
        notifyCameraButton(CameraButton.SWITCH_CAMERA);
    }

    private void onOrientationChanged(ScreenOrientation orientation) {
        if (orientation != null) {
            // Every rotating view is taken to share the first view's angle, so one delta from
            // MathUtils is applied to all of them over 200 ms.
            float fromAngle = rotatingViews.get(0).getRotation();
            float rotationBy = MathUtils.getShortestRotation(fromAngle, orientation.getAngle());

            for (View view : rotatingViews) {
                view.animate().rotationBy(rotationBy).setDuration(200).start();
            }
        }
    }


    private void onMediaItemsChanged(List<MediaItem> mediaItems) {
        // A null or empty list leaves the current image; otherwise the first item's content URI
        // loads into whichever gallery button the app state shows.
        if (mediaItems != null && mediaItems.size() > 0) {
            if (GoldCamera.getInstance().getAppState().isLaunched()) {

                Glide.with(rootView)
                        .load(mediaItems.get(0).getContentUri())
                        .into(galleryThumbnailButton);
            } else {
                Glide.with(rootView)
                        .load(mediaItems.get(0).getContentUri())
                        .into(galleryButton);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.camera_bottom_bar, container, false);
        galleryButton = rootView.findViewById(R.id.galleryButton);
        galleryFeatureDot = rootView.findViewById(R.id.galleryFeatureDot);
        launchViewsGroup = rootView.findViewById(R.id.group_bottombar_launchviews);
        defaultViewsGroup = rootView.findViewById(R.id.group_bottombar_defaultviews);
        galleryThumbnailButton = rootView.findViewById(R.id.imagebutton_bottombar_gallery);
        galleryFeatureDotImage = rootView.findViewById(R.id.imageview_bottombar_galleryfeaturedot);
        photoModeButton = rootView.findViewById(R.id.imagebutton_bottombar_cameramode);
        videoModeButton = rootView.findViewById(R.id.imagebutton_bottombar_videomode);
        toggleButton = rootView.findViewById(R.id.toggleButton);
        cameraButton = rootView.findViewById(R.id.cameraButton);
        galleryContainer = rootView.findViewById(R.id.galleryContainer);
        galleryLaunchContainer = rootView.findViewById(R.id.container_bottombar_gallery);
        photoModeButton = rootView.findViewById(R.id.imagebutton_bottombar_cameramode);
        videoModeButton = rootView.findViewById(R.id.imagebutton_bottombar_videomode);
        gifModeButton = rootView.findViewById(R.id.imagebutton_bottombar_gifmode);
        ImageButton boomerangButton = rootView.findViewById(R.id.boomerangButton);
        ImageButton resetGifButton = rootView.findViewById(R.id.resetGIFButton);
        CircularProgressBar progressBar = rootView.findViewById(R.id.circularProgressBar);

        // The controller takes the capture, boomerang and reset buttons plus the progress ring and
        // reports press start and end through RecordListener.
        captureButtonController =
                new GifRecordButtonController(getActivity(),
                        cameraButton,boomerangButton,resetGifButton,progressBar);
        captureButtonController.setRecordListener(new GifRecordButtonController.RecordListener() {
            @Override
            public void onRecordStart() {
                // The flag is stored before notifying, because start and end both send ACTION and
                // the activity can tell them apart only through isRecordButtonReleased.
                viewModel.setRecordButtonReleased(false);
                notifyCameraButton(CameraButton.ACTION);
            }

            @Override
            public void onRecordEnd() {
                viewModel.setRecordButtonReleased(true);
                notifyCameraButton(CameraButton.ACTION);
            }
        });

        // The third entry is the same view as galleryLaunchContainer.
        rotatingViews = new ArrayList<View>();
        rotatingViews.add(toggleButton);
        rotatingViews.add(galleryContainer);
        rotatingViews.add(rootView.findViewById(R.id.container_bottombar_gallery));

        toggleButton.setOnClickListener(this::onSwitchCameraClick);

        cameraButton.setOnClickListener(this::onCameraClick);

        galleryButton.setOnClickListener(this::onGalleryClick);
        galleryThumbnailButton.setOnClickListener(this::onGalleryThumbnailClick);

        photoModeButton.setOnClickListener(this::onPhotoModeClick);

        videoModeButton.setOnClickListener(this::onVideoModeClick);

        gifModeButton.setOnClickListener(this::onGifModeClick);

        boomerangButton.setOnClickListener(this::onBoomerangClick);
        resetGifButton.setOnClickListener(this::onResetGifClick);

        return rootView;
    }

    /**
     * Re-selects GIF with gifModeActive set, so onCaptureModeChanged calls
     * animateSideButtons(true).
     */
    private void onResetGifClick(View view) {
        this.gifModeActive = true;
        viewModel.setCaptureMode(CaptureMode.GIF);
    }

    /**
     * Boomerang keeps the GIF button highlighted; the flag set here stays true until another mode
     * button or the AR fallback clears it.
     */
    private void onBoomerangClick(View view) {
        gifModeActive = true;
        viewModel.setCaptureMode(CaptureMode.Boomerang);
    }

    /**
     * Drops the event when the fragment is detached or the host activity does not implement
     * OnCameraButtonListener.
     */
    private void notifyCameraButton(CameraButton button) {
        if (getActivity() instanceof OnCameraButtonListener) {
            ((OnCameraButtonListener) getActivity()).onClick(this, button);
        }
    }

    private void openGallery() {
        // Does nothing when detached; otherwise the five camera default event parameters are set
        // to null, the slide transition is set and GalleryActivity is started.
        Activity activity = getActivity();
        if (activity != null) {
            EventReporter eventReporter = CameraPlusUI.getPlatform().getEventReporter();
            eventReporter.setDefaultEventParameter("camera_flash", null);
            eventReporter.setDefaultEventParameter("camera_timer", null);
            eventReporter.setDefaultEventParameter("camera_hdr", null);
            eventReporter.setDefaultEventParameter("capture_mode", null);
            eventReporter.setDefaultEventParameter("camera_direction", null);

            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Intent intent = new Intent(activity, GalleryActivity.class);
            startActivity(intent);
        }
    }


    private void showBottomBar() {
        // The visibility check makes a repeated value a no-op, so the slide animation runs only on
        // a real change.
        if (rootView.getVisibility() == View.INVISIBLE) {
            rootView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.bottom_up);
            rootView.startAnimation(anim);
        }
    }

    private void hideBottomBar() {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);
            Animation anim = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.bottom_down);
            rootView.startAnimation(anim);
        }
    }

    private void onBarVisibilityChanged(Boolean aBoolean) {
        // Null counts as hidden.
        if (aBoolean != null && aBoolean.booleanValue()) {
            showBottomBar();
        } else {
            hideBottomBar();
        }
    }

    private void onGalleryFeatureDotChanged(Boolean aBoolean) {
        // Null hides both dots; GONE also frees their layout space.
        int state;
        if (aBoolean != null && aBoolean.booleanValue()) {
            state = View.VISIBLE;
        } else {
            state = View.GONE;
        }
        galleryFeatureDot.setVisibility(state);
        galleryFeatureDotImage.setVisibility(state);
    }

    private void onCaptureModeChanged(CaptureMode mode) {
        captureMode = mode;
        captureButtonController.setCaptureMode(mode);
        // The active mode's button gets full alpha 0xff and the others 0x67; Photo and Video
        // unbind the GIF controller.
        if (mode == CaptureMode.Photo) {
            photoModeButton.setImageAlpha(0xff);
            videoModeButton.setImageAlpha(0x67);
            gifModeButton.setImageAlpha(0x67);
            captureButtonController.unbind();
        } else if (mode == CaptureMode.Video) {
            photoModeButton.setImageAlpha(0x67);
            videoModeButton.setImageAlpha(0xff);
            gifModeButton.setImageAlpha(0x67);
            captureButtonController.unbind();
        } else if( mode == CaptureMode.GIF ){
            photoModeButton.setImageAlpha(0x67);
            videoModeButton.setImageAlpha(0x67);
            gifModeButton.setImageAlpha(0xff);
            captureButtonController.animateSideButtons(gifModeActive);
        }else if( mode == CaptureMode.Boomerang ){
            photoModeButton.setImageAlpha(0x67);
            videoModeButton.setImageAlpha(0x67);
            gifModeButton.setImageAlpha(0xff);
            captureButtonController.expandSideButtons();
        }else {
            // Any other mode returns without restyling or refreshing the record state.
            return;
        }
        // Reapplies the current record state for the new mode, e.g. going from Photo to Video:
        // Photo had nulled recordState, so IDLE counts as new and the start icon is drawn.
        updateRecordState(viewModel.getRecordState().getValue());
    }

    private void onArModeChanged(Boolean arMode) {
        // AR mode has no GIF button; if GIF was active the bar falls back to Video, which runs
        // onCaptureModeChanged again.
        if (arMode) {
            gifModeButton.setVisibility(View.GONE);
            if(captureMode == CaptureMode.GIF){
                gifModeActive = false;
                viewModel.setCaptureMode(CaptureMode.Video);
            }
        } else {
            gifModeButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateRecordState(RecordState recordState) {
        //capture mode
        if (captureMode == CaptureMode.Photo) {
            // Photo always resets the icon, buttons and gallery and nulls recordState, so the next
            // non-Photo call redraws.
            cameraButton.setImageResource(R.drawable.com_pelvovel_ui_selector_camera_action);
            cameraButton.setEnabled(true);
            toggleButton.setEnabled(true);
            galleryContainer.setVisibility(View.VISIBLE);
            this.recordState = null;
            captureButtonController.unbind();
        } else if (this.recordState != recordState) {
            //if captureMode is someof  video
            if (recordState == RecordState.IDLE || recordState == RecordState.STOPPING ||
                    (recordState == RecordState.STARTING && this.recordState == RecordState.STARTING)) {
                // With no previous state only the static start icon is set; after STOPPING, a
                // following non-STOPPING state keeps the drawable; otherwise, e.g. RECORDING to
                // STOPPING, the stop icon animates and the GIF progress ring is cancelled.
                if (this.recordState == null) {
                    cameraButton.setImageResource(R.drawable.ic_video_start_rec);
                } else {
                    if (recordState != RecordState.STOPPING && this.recordState == RecordState.STOPPING) {
                        //ignore
                    } else {
                        cameraButton.setImageResource(R.drawable.ic_video_stop_rec);
                        if(cameraButton.getDrawable() instanceof AnimatedVectorDrawable){
                        ((AnimatedVectorDrawable)cameraButton.getDrawable()).start();
                        }else if(cameraButton.getDrawable() instanceof AnimatedVectorDrawableCompat){
                            ((AnimatedVectorDrawableCompat)cameraButton.getDrawable()).start();
                        }
                        captureButtonController.cancelProgress();
                    }
                }
                // Shows whichever gallery container matches the app state and restores the switch
                // button's click sound.
                View recordingShwoView;
                if (GoldCamera.getInstance().getAppState().isLaunched()) {
                    recordingShwoView = galleryLaunchContainer;

                } else {
                    recordingShwoView = galleryContainer;
                }
                recordingShwoView.setVisibility(View.VISIBLE);
                toggleButton.setSoundEffectsEnabled(true);
            } else {
                //recording
                if (recordState == RecordState.STARTING || this.recordState != RecordState.STARTING) {
                    // Redraws unless the bar is moving from STARTING to another active state, e.g.
                    // STARTING to RECORDING keeps the animation already started at STARTING.
                    cameraButton.setImageResource(R.drawable.ic_video_start_rec);
                    if(cameraButton.getDrawable() instanceof AnimatedVectorDrawable){
                        ((AnimatedVectorDrawable)cameraButton.getDrawable()).start();
                    }else if(cameraButton.getDrawable() instanceof AnimatedVectorDrawableCompat){
                        ((AnimatedVectorDrawableCompat)cameraButton.getDrawable()).start();
                    }
                }

                View recordingShwoView;
                if (GoldCamera.getInstance().getAppState().isLaunched()) {
                    recordingShwoView = galleryLaunchContainer;
                } else {
                    recordingShwoView = galleryContainer;
                }
                // While recording, the gallery shortcut is hidden and the switch-camera sound is
                // muted.
                recordingShwoView.setVisibility(View.INVISIBLE);
                toggleButton.setSoundEffectsEnabled(false);
            }
            // Only GIF and Boomerang show a progress ring, and it starts on reaching RECORDING.
            if( recordState == RecordState.RECORDING &&
                    (captureMode == CaptureMode.GIF || captureMode == CaptureMode.Boomerang)){
                captureButtonController.startProgress();
            }

            // Stable states IDLE and RECORDING enable the switch button and transitional ones
            // disable it; the capture button's enabled state changes here only in Video mode.
            if(recordState == RecordState.IDLE ||
                    recordState == RecordState.RECORDING) {
                if(captureMode == CaptureMode.Video)cameraButton.setEnabled(true);
                toggleButton.setEnabled(true);
            }else{
                if(captureMode == CaptureMode.Video)cameraButton.setEnabled(false);
                toggleButton.setEnabled(false);
            }


            // Mode buttons and GIF side buttons show only when idle; any other state hides them.
            if (recordState == RecordState.IDLE) {
                photoModeButton.setVisibility(View.VISIBLE);
                videoModeButton.setVisibility(View.VISIBLE);
                gifModeButton.setVisibility(View.VISIBLE);
                if(this.captureMode == CaptureMode.GIF){
                    captureButtonController.animateSideButtons(gifModeActive);
                }else if(this.captureMode == CaptureMode.Boomerang){
                    captureButtonController.expandSideButtons();
                }
            } else {
                photoModeButton.setVisibility(View.GONE);
                videoModeButton.setVisibility(View.GONE);
                gifModeButton.setVisibility(View.GONE);
                captureButtonController.hideSideButtons();
            }
            // Stored last, so the comparisons above see the previous state.
            this.recordState = recordState;
        }

        // Runs on every call, including Photo and unchanged states, so the GIF button stays hidden
        // in AR mode even after the IDLE branch showed it.
        if (viewModel.isArMode().getValue()) {
            gifModeButton.setVisibility(View.GONE);
        }
    }
}
