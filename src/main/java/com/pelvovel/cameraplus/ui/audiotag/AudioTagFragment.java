/*
 * Records, plays and deletes the audio tag attached to gallery media items, and shows elapsed or
 * total time in a duration label. Recording goes through startRecordingAudioTag: it checks the
 * audio permission, may ask before overwriting an existing tag, then startRecording. The
 * controller reports back to onRecordingStarted, and later onRecordingFinished and finishRecording
 * after stopRecordingAudioTag. Playback runs from the toggle button through startPlayback and a
 * one-second tick chain until stopAudioTag. The playing and recording flags, position,
 * totalDuration and recordedMillis are shared by all these paths and decide what
 * updateDurationText draws. The view models are scoped to the activity, so other screens reach
 * this fragment through them.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.media.MediaData;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.FragmentPermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentAudioTagBinding;
import com.pelvovel.cameraplus.ui.event.MediaType;
import com.pelvovel.cameraplus.ui.event.filter.FilterSelectedEvent;
import com.pelvovel.cameraplus.ui.event.filter.FilterUsedEvent;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Meant to be hosted as a child fragment; callers drive recording through the public start and
 * stop methods.
 */
public class AudioTagFragment extends Fragment {

    private AudioTagViewModel viewModel;

    // Permissions
    private PermissionRequester permissionRequester;
    private PermissionChecker permissionChecker;

    private ComLivUiFragmentAudioTagBinding binding;

    /**
     * Item whose tag is played and edited here, taken from AudioTagViewModel.getMediaItem().
     */
    private MediaItem mediaItem;
    /**
     * Items of the latest recording request, kept so the permission result and the finish step can
     * reuse them.
     */
    private List<MediaItem> mediaItems;
    private PowerManager.WakeLock wakeLock;
    private AudioTagSettingsDialogFragment settingsDialog;

    /**
     * Recording callback kept while the audio permission is being requested, then handed on once
     * it is granted.
     */
    private Callback<Boolean> pendingCallback;
    private AudioTagController controller;

    // Audio tag
    private boolean audioTagAttached;

    // State
    private boolean playing;
    private boolean recording;
    private int position;
    /**
     * Length of the current tag in milliseconds, as read by the controller; the playback tick
     * stops once position reaches it.
     */
    private int totalDuration;
    /**
     * Milliseconds counted by onRecordTick, one second per tick.
     */
    private int recordedMillis;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The binding exists by now because onCreateView ran earlier in the lifecycle.
        binding.toggleButton.setOnClickListener(this::onToggleClicked);
        binding.settingsButton.setOnClickListener(this::onSettingsClicked);

        // Activity scope shares these view models with the hosting screen and the settings dialog.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());

        viewModel = viewModelProvider.get(AudioTagViewModel.class);
        viewModel.getMediaItem().observe(getViewLifecycleOwner(), this::onMediaItemChanged);

        AudioTagSettingsDialogViewModel dialogViewModel = viewModelProvider.get(AudioTagSettingsDialogViewModel.class);
        // The bottom-sheet settings dialog routes its Record and Delete taps back to
        // onSettingsButton.
        dialogViewModel.setCallback(this::onSettingsButton);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Controllers
        controller = new AudioTagController(
                new AudioTagRecorder(),
                CameraPlusUI.getPlatform().getAudioTagRepository()
        );

        // Permissions
        permissionRequester = new FragmentPermissionRequester(this);
        permissionChecker = new AndroidPermissionChecker(requireActivity());

        // Binding
        binding = ComLivUiFragmentAudioTagBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only ends playback; stopAudioTag does nothing while merely recording.
        stopAudioTag();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry is checked. Only a granted RECORD_AUDIO result restarts the request
        // with the stored items and callback.
        if (permissions.length > 0
                && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.RECORD_AUDIO)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startRecordingAudioTag(getActivity(), mediaItems, pendingCallback);
            pendingCallback = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A wake lock held by playback or recording is released when the fragment stops.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * When the permission is missing, the callback is parked and a request is made;
     * onRequestPermissionsResult resumes. When already recording, nothing happens and onRecorded
     * is not called. One item that already has a tag goes to the overwrite dialog instead. With
     * several items, each item's tag is deleted first, without waiting, before recording starts.
     */
    public void startRecordingAudioTag(Activity activity, List<MediaItem> mediaItems, Callback<Boolean> onRecorded) {
        this.mediaItems = mediaItems;
        if (permissionChecker.hasPermission(PermissionType.AUDIO)) {
            if (!recording) {
                if (mediaItems.size() == 1) {
                    if (mediaItems.get(0).getAudioTagEntity() != null) {
                        confirmOverwrite(activity, onRecorded);
                        return;
                    }
                } else {
                    for (MediaItem mediaItem : mediaItems) deleteAudioTag(mediaItem, null);
                }
                startRecording(activity, onRecorded);
            }
        } else {
            pendingCallback = onRecorded;
            permissionRequester.requestPermission(PermissionType.AUDIO);
        }
    }

    /**
     * Stops playback only if it is running: it releases the wake lock, animates the button back to
     * play, tells the controller to stop and resets position to 0. It then shows the settings
     * button and marks the shared state IDLE.
     */
    public void stopAudioTag() {
        if (playing) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
            }
            binding.toggleButton.setImageResource(R.drawable.com_pelvovel_ui_gallery_stop_to_play);
            ((AnimatedVectorDrawable) binding.toggleButton.getDrawable()).start();
            playing = false;

            controller.stopAudioTag();

            position = 0;
            binding.settingsButton.setVisibility(View.VISIBLE);
            refreshDurationOnUi();

            viewModel.setState(AudioTagViewModel.State.IDLE);
        }
    }

    /**
     * Has no effect unless recording. The controller hands back the saved path, which goes to
     * onRecordingFinished and finally to onStopped.
     */
    public void stopRecordingAudioTag(Callback<String> onStopped) {
        if (recording) {
            controller.finishRecording(path -> onRecordingFinished(onStopped, path));
        }
    }

    private void onDeclined(Callback<Boolean> onRecorded, DialogInterface dialog, int id) {
        invokeCallback(onRecorded, false);
    }

    /**
     * Called by the controller once recording has begun or failed. UI work goes through
     * runOnUiThread. On failure the recording flag, the wake lock and the orientation lock are all
     * undone, and onRecorded receives false; on success it receives true.
     */
    private void onRecordingStarted(Callback<Boolean> onRecorded, AudioTagController.Error error) {
        boolean result;
        if (error == null) {
            Timber.d("Recording started");
            if (getActivity() != null) {
                requireActivity().runOnUiThread(this::scheduleRecordTick);
            }
            viewModel.setState(AudioTagViewModel.State.RECORDING);
            result = true;
        } else {
            Timber.e("%s", error);
            recording = false;
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(() -> activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            result = false;
        }
        invokeCallback(onRecorded, result);
    }

    /**
     * For each recorded item, the media entity is created or updated so that it lists the filter
     * id "-101", the same id AudioTagFrameItem.getId returns. Filter selected and used events are
     * then reported once per item, before the rest is posted to the UI thread.
     */
    private void onRecordingFinished(Callback<String> onStopped, String audioTagPath) {
        for (MediaItem mediaItem : mediaItems) {
            MediaData mediaEntity = CameraPlusUI.getPlatform().getMediaRepository().getMediaEntity(mediaItem.getId());
            if (mediaEntity == null)
                mediaEntity = CameraPlusUI.getPlatform().getMediaRepository().addNewMedia(mediaItem.getId(), Collections.singletonList("-101"));
            else if (!mediaEntity.getFilterIds().contains("-101"))
                mediaEntity.getFilterIds().add("-101");

            CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new FilterSelectedEvent(new AudioTagFrameItem()));
            CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new FilterUsedEvent(Collections.singletonList(new AudioTagFrameItem()), MediaType.PHOTO, mediaEntity));
        }

        // Posting onto a view runs finishRecording on the main thread, whichever thread the
        // controller called back on.
        binding.toggleButton.post(() -> finishRecording(audioTagPath, onStopped));
    }

    //region Helpers
    private <T> void invokeCallback(Callback<T> callback, T result) {
        if (callback != null) callback.onComplete(result);
    }

    private void deleteAudioTag(MediaItem mediaItem, Callback<AudioTagEntity> onDeleted) {
        controller.deleteAudioTag(requireContext().getContentResolver(), mediaItem, onDeleted);
    }

    /**
     * Stale ticks are dropped if the item changed or playback stopped. Example: with totalDuration
     * 2500, ticks give positions 1000 and 2000 and reschedule; at 3000 it calls stopAudioTag,
     * which resets position to 0 before the final refresh.
     */
    private void onPlaybackTick(MediaItem mediaItem) {
        if (mediaItem != this.mediaItem || !playing) return;
        position += 1000;
        if (position < totalDuration) {
            binding.durationTextView.postDelayed(() -> onDelayedPlaybackTick(mediaItem), 1000);
        } else {
            stopAudioTag();
        }
        refreshDurationOnUi();
    }

    /**
     * Re-posts itself every second until recording becomes false.
     */
    private void onRecordTick() {
        if (!recording) return;
        recordedMillis += 1000;
        binding.durationTextView.postDelayed(this::onRecordTick, 1000);
        refreshDurationOnUi();
    }
    //endregion

    //region Callback
    private void onDelayedPlaybackTick(MediaItem mediaItem) {
        onPlaybackTick(mediaItem);
    }

    /**
     * After the old tag is deleted, the flow re-enters startRecordingAudioTag with the same items
     * and callback.
     */
    private void onAudioTagChecked(Activity activity, Callback<Boolean> onRecorded, AudioTagEntity existing) {
        if (existing != null) audioTagAttached = true;
        startRecordingAudioTag(activity, mediaItems, onRecorded);
    }

    private void onAudioTagDeleted(AudioTagEntity ignore) {
        // Refreshes only the item being shown, because the settings delete acts on that item.
        notifyItemsUpdated(Collections.singletonList(mediaItem));
    }

    /**
     * Runs on the main thread. It clears the recording state, the orientation lock and the wake
     * lock, then reads the new tag's length. On Android Q and later the path is parsed as a
     * content Uri; before Q it is used as a file path. Without a context totalDuration stays 0.
     * onStopped gets the path before the item-update listener is notified.
     */
    private void finishRecording(String audioTagPath, Callback<String> onStopped) {
        recording = false;
        viewModel.setState(AudioTagViewModel.State.IDLE);
        if (getActivity() != null) requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            totalDuration = 0;
            if (getContext() != null) totalDuration = controller.getAudioTagDuration(requireContext(), Uri.parse(audioTagPath));
        } else {
            totalDuration = controller.getAudioTagDuration(audioTagPath);
        }

        if (audioTagAttached) audioTagAttached = false;
        position = 0;
        refreshDurationOnUi();

        if (onStopped != null) onStopped.onComplete(audioTagPath);

        notifyItemsUpdated(mediaItems);
    }

    /**
     * The first record tick comes after 1100 ms; later ones come at 1000 ms intervals from
     * onRecordTick.
     */
    private void scheduleRecordTick() {
        refreshDurationOnUi();
        binding.durationTextView.postDelayed(this::onRecordTick, 1100);
    }

    private void onToggleClicked(View view) {
        if (playing) {
            stopAudioTag();
        } else {
            startPlayback(getActivity());
        }
    }

    private void onSettingsClicked(View view) {
        showSettingsDialog();
    }

    /**
     * Null items are ignored. Playback of the previous item is stopped before the new one is
     * shown. Only items with a tag update totalDuration and the label; others leave them
     * unchanged.
     */
    private void onMediaItemChanged(MediaItem mediaItem) {
        if (mediaItem == null) return;
        this.mediaItem = mediaItem;

        stopAudioTag();
        if (mediaItem.getAudioTagEntity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                totalDuration = 0;
                if (getContext() != null)
                    totalDuration = controller.getAudioTagDuration(requireContext(), Uri.parse(mediaItem.getAudioTagEntity().getPath()));
            } else {
                totalDuration = controller.getAudioTagDuration(mediaItem.getAudioTagEntity().getPath());
            }

            position = 0;
            refreshDurationOnUi();
        }
    }

    /**
     * RECORD re-records just the current item with no callback; any other button deletes its tag.
     * Either way the dialog is closed, allowing state loss so the call is legal after state is
     * saved.
     */
    private void onSettingsButton(AudioTagSettingsDialogViewModel.Button button) {
        if (button == AudioTagSettingsDialogViewModel.Button.RECORD) {
            startRecordingAudioTag(getActivity(), Collections.singletonList(mediaItem), null);
        } else {
            deleteAudioTag(mediaItem, this::onAudioTagDeleted);
        }

        if (settingsDialog != null) {
            settingsDialog.dismissAllowingStateLoss();
            settingsDialog = null;
        }
    }
    //endregion

    //region Functions
    private void showSettingsDialog() {
        settingsDialog = new AudioTagSettingsDialogFragment();
        settingsDialog.show(getChildFragmentManager(), AudioTagSettingsDialogFragment.class.getName());
    }

    /**
     * Yes leads to deleting the old tag and then recording; No reports false to onRecorded.
     */
    private void confirmOverwrite(Activity activity, Callback<Boolean> onRecorded) {
        DialogViewModel viewModel = new DialogViewModel();
        viewModel.setMessage(activity.getResources().getString(R.string.com_pelvovel_ui_audio_tag_confirmation_title));
        viewModel.addButton(new DialogViewModel.Button(
                DialogInterface.BUTTON_POSITIVE,
                activity.getResources().getString(R.string.com_pelvovel_ui_audio_tag_confirmation_yes),
                (dialog, id) -> onOverwriteConfirmed(activity, onRecorded, dialog, id)));
        viewModel.addButton(new DialogViewModel.Button(
                DialogInterface.BUTTON_NEUTRAL,
                activity.getResources().getString(R.string.com_pelvovel_ui_audio_tag_confirmation_no),
                (dialog, id) -> onDeclined(onRecorded, dialog, id)));
        QuickDialog.show(viewModel, activity);
    }

    /**
     * Only the first item is handled, since the overwrite dialog is shown only for single-item
     * requests.
     */
    private void onOverwriteConfirmed(Activity activity, Callback<Boolean> onRecorded, DialogInterface dialog, int id) {
        deleteAudioTag(mediaItems.get(0), audioTagEntity -> onAudioTagChecked(activity, onRecorded, audioTagEntity));
    }

    /**
     * Locks orientation and takes a fresh screen-dim wake lock capped at 1800000 ms (30 minutes),
     * released in finishRecording or on failure. The recording flag is set before the asynchronous
     * start, so a second request during startup is ignored.
     */
    private void startRecording(Activity activity, Callback<Boolean> onRecorded) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cameraplus:wakelock");
        wakeLock.acquire(1800000);
        recording = true;

        recordedMillis = 0;
        controller.recordAudioTag(
                requireContext().getContentResolver(),
                mediaItems,
                error -> onRecordingStarted(onRecorded, error)
        );
    }

    /**
     * Starting playback is ignored when already playing. It replaces any held wake lock with a new
     * 30-minute one and swaps the button to the stop animation. The first playback tick is
     * scheduled one second out.
     */
    private void startPlayback(Activity activity) {
        if (playing) return;

        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cameraplus:wakelock");
        wakeLock.acquire(1800000);

        binding.toggleButton.setImageResource(R.drawable.com_pelvovel_ui_gallery_play_to_stop);
        ((AnimatedVectorDrawable) binding.toggleButton.getDrawable()).start();
        playing = true;

        position = 0;
        refreshDurationOnUi();

        // Expects the current item to have an audio tag entity.
        controller.playAudioTag(requireContext(), mediaItem.getAudioTagEntity());

        binding.durationTextView.postDelayed(this::onPlaybackTickRunnable, 1000);

        // State
        viewModel.setState(AudioTagViewModel.State.PLAYING);
    }

    /**
     * Can be called from any thread; it does nothing once the fragment is detached from its
     * activity.
     */
    private void refreshDurationOnUi() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::updateDurationText);
        }
    }

    /**
     * While recording, only elapsed time is shown and both buttons are hidden; otherwise position
     * and total are shown. Example: recordedMillis 75000 shows "1:15"; position 3000 and
     * totalDuration 65000 show "0:03 / 1:05". Locale.US keeps the digits ASCII.
     */
    private void updateDurationText() {
        if (recording) {
            binding.toggleButton.setVisibility(View.GONE);
            binding.settingsButton.setVisibility(View.GONE);
            binding.durationTextView.setText(String.format(Locale.US,
                    "%d:%02d",
                    recordedMillis / 1000 / 60,
                    recordedMillis / 1000 % 60
            ));
        } else {
            if (!playing) binding.settingsButton.setVisibility(View.VISIBLE);
            binding.toggleButton.setVisibility(View.VISIBLE);
            binding.durationTextView.setText(String.format(Locale.US,
                    "%d:%02d / %d:%02d",
                    position / 1000 / 60,
                    position / 1000 % 60,
                    totalDuration / 1000 / 60,
                    totalDuration / 1000 % 60
            ));
        }
    }

    /**
     * Ties the playback tick to the item current at that moment; onPlaybackTick drops the tick if
     * the item changes.
     */
    private void onPlaybackTickRunnable() {
        onPlaybackTick(mediaItem);
    }

    /**
     * Skips the post when no listener is set; otherwise the listener call is deferred to the next
     * main-thread frame.
     */
    private void notifyItemsUpdated(List<MediaItem> items) {
        if (viewModel.getItemUpdateListener() != null) {
            binding.getRoot().post(() -> dispatchItemUpdate(items));
        }
    }

    private void dispatchItemUpdate(List<MediaItem> items) {
        viewModel.getItemUpdateListener().onUpdate(items);
    }
    //endregion
}
