/*
 * Records, plays back and times a voice clip for the photo shown in the gallery, and swaps the
 * bottom bar for a stop button while recording. Button clicks and the settings dialog's choice
 * lead into requestRecording, which checks the audio permission, asks AudioTagController for the
 * photo's existing tag and then, on the UI thread, either starts recording or asks before
 * overwriting. Recording and playback share one wake lock, the time label and the flags
 * recordingActive and audioTagActive; updateTimeLabel reads these flags to pick its format.
 * onActivityCreated must run before any click or dialog result can reach this class, because it
 * attaches the listeners and fetches the settings view model.
 */
package com.pelvovel.goldcamera.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.goldcamera.audiotag.AudioTagController;
import com.pelvovel.goldcamera.audiotag.AudioTagSettingsDialogFragment;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.io.File;
import java.util.Locale;

import timber.log.Timber;

public class AudioTagViewController
{
    private PermissionChecker permissionChecker;
    private PermissionRequester permissionRequester;
    private AudioTagController audioTagController;

    private PowerManager.WakeLock wakeLock;

    private View audioTagContainer;
    private View bottomBar;
    private View topBar;
    private TextView durationTextView;
    private ImageButton stopRecordButton;
    private ImageButton toggleButton;
    private ImageButton settingsButton;
    private ImageButton audioTagButton;
    private ViewPager photoViewPager;

    /**
     * Captured once in onActivityCreated; portrait picks the vertical slide animations, any other
     * value picks the horizontal ones.
     */
    private int screenOrientation;
    /**
     * True while playback runs; the toggle button and the playback ticks key off it.
     */
    private boolean audioTagActive;
    private boolean recordingActive;
    private boolean recordingConfirmed;
    /**
     * Tag file of the photo on screen, or null when it has none; advancePlayback compares it by
     * reference to ignore ticks for an earlier file.
     */
    private File currentAudioFile;
    private int playbackPosition; //in milliseconds
    private int recordingElapsedMs; //in milliseconds
    private int durationMs; //in milliseconds
    private AudioTagSettingsDialogFragment.AudioTagSettingsViewModel settingsViewModel;

    /**
     * Only looks views up; buttons get their listeners later in onActivityCreated.
     */
    public AudioTagViewController(View root, PermissionChecker permissionChecker, PermissionRequester permissionRequester, AudioTagController audioTagController)
    {
        this.permissionChecker = permissionChecker;
        this.permissionRequester = permissionRequester;
        this.audioTagController = audioTagController;
        audioTagContainer = root.findViewById(R.id.audioTagContainer);
        durationTextView = root.findViewById(R.id.durationTextView);
        toggleButton = root.findViewById(R.id.audioTagToggleButton);
        bottomBar = root.findViewById(R.id.bottomBar);
        topBar = root.findViewById(R.id.topBar);
        stopRecordButton = root.findViewById(R.id.stopRecordButton);
        settingsButton = root.findViewById(R.id.settingsButton);
        audioTagButton = root.findViewById(R.id.audioTagButton);
        photoViewPager = root.findViewById(R.id.photoViewPager);
    }

    public void onActivityCreated(final FragmentActivity activity, final LifecycleOwner lifecycleOwner)
    {
        screenOrientation = activity.getResources().getConfiguration().orientation;
        audioTagButton.setOnClickListener((View view) -> onAudioTagButtonClick(activity, view));
        stopRecordButton.setOnClickListener((View view) -> onStopRecordClick(activity, view));
        toggleButton.setOnClickListener((View view) -> onToggleClick(activity, view));
        settingsButton.setOnClickListener((View view) -> onSettingsClick(activity, view));
        settingsViewModel = ViewModelProviders.of(activity).get(AudioTagSettingsDialogFragment.AudioTagSettingsViewModel.class);
        settingsViewModel.hasSelected().observe(lifecycleOwner, (Boolean selected) -> onHasSelectedChanged(activity, selected));
    }

    /**
     * Reacts to a choice in the settings dialog: the existing tag is always deleted first, and
     * recording starts only if the record option was picked. dismissAllowingStateLoss lets the
     * dialog close even when the observer fires after the activity has saved its state.
     */
    private void onHasSelectedChanged(FragmentActivity activity, Boolean selected)
    {
        if (selected != null && selected)
        {
            final ImageAlbumsUtils.GalleryPhoto imageUri = ImageAlbumsUtils.getInstance().getCurrentImageUri();
            discardAudioTag(imageUri);
            if (settingsViewModel.isRecordSelected())
            {
                requestRecording(activity, imageUri);
            }
            DialogFragment dialog = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("settings");
            if (dialog != null)
            {
                dialog.dismissAllowingStateLoss();
            }
            settingsViewModel.reset();
        }
    }

    /**
     * First playback tick, posted one second after playAudioTag starts the clip.
     */
    private void startPlaybackTimer(File targetAudioFile)
    {
        advancePlayback(targetAudioFile);
    }

    /**
     * A recording in progress is finished, and its wake lock is released later in
     * completeRecording; otherwise any wake lock held for playback is released here.
     */
    public void onActivityStopped(Activity activity)
    {
        if (recordingActive)
        {
            stopRecording(activity);
        }
        else
        {
			if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
    }

    /**
     * The old tag is deleted first, since beginning a recording requires the lookup in
     * requestRecording to yield no file.
     */
    private void onRecordConfirmed(final ImageAlbumsUtils.GalleryPhoto imageUri, Activity activity, DialogInterface dialog, int which)
    {
        recordingConfirmed = true;
        discardAudioTag(imageUri);
        requestRecording(activity, imageUri);
    }

    /**
     * The controller result may come from any thread; post runs beginRecording on the UI thread.
     */
    private void onAudioTagLoaded(Activity activity, final ImageAlbumsUtils.GalleryPhoto imageUri, File tag)
    {
        audioTagContainer.post(() -> beginRecording(tag, activity, imageUri));
    }

    /**
     * Posted for the same reason as onAudioTagLoaded, so completeRecording touches views on the UI
     * thread.
     */
    private void handleFinishedRecording(Activity activity, File file)
    {
        audioTagContainer.post(() -> completeRecording(file, activity));
    }

    private void onAudioTagUpdated(File file)
    {
        currentAudioFile = file;
        audioTagContainer.post(() -> refreshDuration());
    }

    /**
     * Re-enters the normal recording path once the audio permission is in place.
     */
    public void onAudioPermissionGranted(Activity activity, final ImageAlbumsUtils.GalleryPhoto imageUri)
    {
        requestRecording(activity, imageUri);
    }

    /**
     * Yes overwrites through onRecordConfirmed; No closes the dialog without changing anything.
     */
    public void showConfirmation(Activity activity, final ImageAlbumsUtils.GalleryPhoto imageUri)
    {
        final DialogViewModel model = new DialogViewModel();
        model.setMessage(activity.getResources().getString(R.string.audiotag_confirmation_title));
        model.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.audiotag_confirmation_yes), (DialogInterface dialog, int which) -> onRecordConfirmed(imageUri, activity, dialog, which)));
        model.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.audiotag_confirmation_no), (DialogInterface, i) -> {}));
        QuickDialog.show(model, activity);
    }

    /**
     * The tag "settings" must match the lookup in onHasSelectedChanged, which finds and dismisses
     * this dialog by it.
     */
    private void showSettingsDialog(FragmentActivity activity)
    {
        settingsViewModel.reset();
        DialogFragment dialog = new AudioTagSettingsDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "settings");
    }

    /**
     * Runs only when idle. It replaces any held wake lock with a new screen-dim lock capped at 30
     * minutes, plays the toggle's play-to-stop animation and schedules the first tick one second
     * later. The file is captured in targetAudioFile so later ticks can tell whether the current
     * file has changed since playback began.
     */
    @SuppressLint("WakelockTimeout")
    private void playAudioTag(Activity activity)
    {
        if (!audioTagActive)
        {
            if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
            }
            PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cameraplus:wakelock");
            wakeLock.acquire(30*60*1000L /*30 minutes*/);

            toggleButton.setImageResource(R.drawable.play_to_stop_button);
            final AnimatedVectorDrawable stopImage = (AnimatedVectorDrawable)toggleButton.getDrawable();
            stopImage.start();
            audioTagActive = true;

            final File targetAudioFile = currentAudioFile;
            playbackPosition = 0;
            updateTimeLabel();
            audioTagController.playAudioTag(targetAudioFile);
            durationTextView.postDelayed(() -> startPlaybackTimer(targetAudioFile), 1000);
        }
    }

    /**
     * Does nothing unless playback is active. It releases and drops the wake lock, reverses the
     * toggle animation, stops the controller and resets the position so the label reads 0:00
     * against the total. updatePhoto and discardAudioTag call it before changing the photo or tag,
     * and advancePlayback calls it when the position reaches the duration.
     */
    public void stopAudioTag()
    {
        if (audioTagActive)
        {
            if (wakeLock != null)
            {
                if (wakeLock.isHeld())
                {
                    wakeLock.release();
                }
                wakeLock = null;
            }

            toggleButton.setImageResource(R.drawable.stop_to_play_button);
            final AnimatedVectorDrawable stopImage = (AnimatedVectorDrawable)toggleButton.getDrawable();
            stopImage.start();
            audioTagActive = false;
            audioTagController.stopAudioTag();
            playbackPosition = 0;
            settingsButton.setVisibility(View.VISIBLE);
            updateTimeLabel();
        }
    }

    /**
     * A null tag means the photo has no clip yet, so recording starts; otherwise the user is asked
     * before it is overwritten. Orientation stays locked for the whole recording and goes back to
     * sensor in completeRecording or abortRecording.
     */
    private void beginRecording(File tag, Activity activity, final ImageAlbumsUtils.GalleryPhoto imageUri)
    {
        if (tag == null)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
            }
            PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cameraplus:wakelock");
            wakeLock.acquire(30*60*1000L /*30 minutes*/);

            recordingActive = true;
            // A non-null error from the controller rolls the screen back through abortRecording on
            // the UI thread; success only logs.
            audioTagController.recordAudioTag(imageUri, e ->
            {
                if (e == null)
                {
                    Timber.d("Recording started");
                }
                else
                {
                    Timber.e("%s", e);
                    audioTagContainer.post(() -> abortRecording(activity));
                }
            });
            animateToRecordingLayout(activity);
            recordingElapsedMs = 0;
            updateTimeLabel();
            // The first tick waits 1100 ms; after that onRecordingTick adds 1000 ms per second.
            durationTextView.postDelayed(() -> onRecordingTick(), 1100);
        }
        else
        {
            //audio tag already exists, ask user for confirmation
            showConfirmation(activity, imageUri);
        }
    }

    /**
     * Two-stage swap. The bottom bar slides out (down in portrait, right otherwise) while the top
     * bar slides away, and only when the bottom bar's animation ends is the stop button shown and
     * slid in. The container stays hidden until that second animation ends.
     */
    private void animateToRecordingLayout(Context context)
    {
        // Saved before any animation so the container can be put back at exactly this Y
        // afterwards.
        final float startY = audioTagContainer.getY();
        audioTagContainer.setVisibility(View.INVISIBLE);
        int animationId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_down : R.anim.slide_out_right;
        final Animation animation = AnimationUtils.loadAnimation(context, animationId);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation anim)
            {
                stopRecordButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                topBar.setVisibility(View.INVISIBLE);

                int animationId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_up : R.anim.slide_in_right;
                Animation animation = AnimationUtils.loadAnimation(context, animationId);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        audioTagContainer.setY(startY);
                        audioTagContainer.setVisibility(View.VISIBLE);
                    }
                });
                stopRecordButton.startAnimation(animation);
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        bottomBar.startAnimation(animation);

        animationId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.slide_out_up : R.anim.slide_out_left;
        topBar.startAnimation(AnimationUtils.loadAnimation(context, animationId));
    }

    /**
     * Reverse of animateToRecordingLayout: the stop button slides out first, then both bars slide
     * back in, and the container is shown again with its translation cleared.
     */
    private void animateToIdleLayout(Context context)
    {
        audioTagContainer.setVisibility(View.INVISIBLE);
        int animationId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_down : R.anim.slide_out_right;
        Animation animation = AnimationUtils.loadAnimation(context, animationId);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation anim)
            {
                stopRecordButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                topBar.setVisibility(View.VISIBLE);

                int animationId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_up : R.anim.slide_in_right;
                Animation animation = AnimationUtils.loadAnimation(context, animationId);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        audioTagContainer.setTranslationY(0);
                        audioTagContainer.setVisibility(View.VISIBLE);
                    }
                });
                bottomBar.startAnimation(animation);

                animationId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.slide_in_down : R.anim.slide_in_left;
                topBar.startAnimation(AnimationUtils.loadAnimation(context, animationId));
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        stopRecordButton.startAnimation(animation);
    }

    /**
     * Without the audio permission only a request is made, and onAudioPermissionGranted re-enters
     * here. With it, a call during a recording is ignored; otherwise paging is disabled so the
     * photo cannot change before the tag lookup returns.
     */
    private void requestRecording(Activity activity, final ImageAlbumsUtils.GalleryPhoto imageUri)
    {
        if (permissionChecker.hasPermission(PermissionType.AUDIO))
        {
            if (!recordingActive)
            {
                photoViewPager.setEnabled(false);
                audioTagController.getAudioTag(imageUri, (file) -> onAudioTagLoaded(activity, imageUri, file));
            }
        }
        else
        {
            permissionRequester.requestPermission(PermissionType.AUDIO);
        }
    }

    /**
     * Only asks the controller to finish; the UI cleanup waits for its callback, which reaches
     * completeRecording on the UI thread.
     */
    private void stopRecording(Activity activity)
    {
        if (recordingActive)
        {
            audioTagController.finishRecording((file) -> handleFinishedRecording(activity, file));
        }
    }

    /**
     * Stores the new file, releases the lock and reads its duration so the label shows 0:00
     * against the new total. It then returns the layout to idle and re-enables rotation and
     * paging.
     */
    private void completeRecording(File file, Activity activity)
    {
        currentAudioFile = file;
        recordingActive = false;
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
            wakeLock = null;
        }

        durationMs = audioTagController.getAudioTagDuration(currentAudioFile);
        if (recordingConfirmed)
        {
            recordingConfirmed = false;
        }
        playbackPosition = 0;
        updateTimeLabel();
        animateToIdleLayout(activity);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        photoViewPager.setEnabled(true);
    }

    /**
     * Unlike completeRecording, this skips the exit animations: any running ones are cleared and
     * visibilities are set directly. refreshDuration then hides the container if no file is
     * current, or shows the existing clip's length.
     */
    private void abortRecording(Activity activity)
    {
        recordingActive = false;
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
            wakeLock = null;
        }
        bottomBar.clearAnimation();
        stopRecordButton.clearAnimation();
        topBar.clearAnimation();
        stopRecordButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        refreshDuration();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        photoViewPager.setEnabled(true);
    }

    /**
     * Reschedules itself every second and stops rescheduling once recordingActive is false.
     * Example: after three ticks recordingElapsedMs is 3000 and the label reads 0:03.
     */
    private void onRecordingTick()
    {
        if (recordingActive)
        {
            recordingElapsedMs += 1000;
            durationTextView.postDelayed(() -> onRecordingTick(), 1000);
            updateTimeLabel();
        }
    }

    private void onPlaybackTick(File targetAudioFile)
    {
        advancePlayback(targetAudioFile);
    }

    /**
     * Runs for a newly shown photo: playback stops, the photo's tag is fetched, and
     * onAudioTagUpdated then shows or hides the container.
     */
    public void updatePhoto(final ImageAlbumsUtils.GalleryPhoto imageUri)
    {
        stopAudioTag();
        audioTagController.getAudioTag(imageUri, (file) -> onAudioTagUpdated(file));
    }

    /**
     * Example: durationMs 75000 with position 0 gives the label "0:00 / 1:15".
     */
    private void refreshDuration()
    {
        if (currentAudioFile == null)
        {
            audioTagContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
            audioTagContainer.setVisibility(View.VISIBLE);
            durationMs = audioTagController.getAudioTagDuration(currentAudioFile);
            playbackPosition = 0;
            updateTimeLabel();
        }
    }

    /**
     * While recording, the label shows only elapsed time and the toggle and settings buttons are
     * hidden. Otherwise it shows position / duration, and settings stays hidden during playback.
     * Seconds are truncated: 125999 ms gives 125 s, 125 / 60 = 2 and 125 % 60 = 5, shown as
     * "2:05".
     */
    private void updateTimeLabel()
    {
        if (recordingActive)
        {
            toggleButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            durationTextView.setText(String.format(Locale.US, "%d:%02d", recordingElapsedMs /1000 /60, (recordingElapsedMs /1000) %60));
        }
        else
        {
            if (!audioTagActive)
            {
                settingsButton.setVisibility(View.VISIBLE);
            }
            toggleButton.setVisibility(View.VISIBLE);
            durationTextView.setText(String.format(Locale.US, "%d:%02d / %d:%02d", playbackPosition /1000 /60, (playbackPosition /1000) %60, durationMs /1000 /60, (durationMs /1000) %60));
        }
    }

    /**
     * Passes no callback to the delete, so the UI is cleared at once.
     */
    private void discardAudioTag(final ImageAlbumsUtils.GalleryPhoto imageUri)
    {
        stopAudioTag();
        audioTagController.deleteAudioTag(imageUri, null);
        currentAudioFile = null;
        audioTagContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Ticks are dropped when the file has changed (reference compare) or playback has stopped, so
     * a stale posted tick cannot restart counting. Example with durationMs 2500: the first tick
     * gives 1000 and reschedules, the second gives 2000 and reschedules, the third gives 3000 ≥
     * 2500 and calls stopAudioTag, which resets the position to 0 before the label is redrawn.
     */
    private void advancePlayback(File targetAudioFile)
    {
        if (targetAudioFile == currentAudioFile && audioTagActive)
        {
            playbackPosition += 1000;
            if (playbackPosition < durationMs)
            {
                durationTextView.postDelayed(() -> onPlaybackTick(targetAudioFile), 1000);
            }
            else
            {
                stopAudioTag();
            }
            updateTimeLabel();
        }
    }

    /**
     * Reads the photo shown at click time, so the tag lookup targets that photo.
     */
    private void onAudioTagButtonClick(FragmentActivity activity, View v)
    {
        final ImageAlbumsUtils.GalleryPhoto imageUri = ImageAlbumsUtils.getInstance().getCurrentImageUri();
        requestRecording(activity, imageUri);
    }

    private void onStopRecordClick(final FragmentActivity activity, View v)
    {
        stopRecording(activity);
    }

    /**
     * One button both starts and stops playback, chosen by audioTagActive.
     */
    private void onToggleClick(final FragmentActivity activity, View v)
    {
        if (audioTagActive)
        {
            stopAudioTag();
        }
        else
        {
            playAudioTag(activity);
        }
    }

    private void onSettingsClick(final FragmentActivity activity, View v)
    {
        showSettingsDialog(activity);
    }
}
