/*
 * UI for one selected photo's audio tag: a play/stop toggle, a time label, and a settings sheet
 * offering record or delete. It builds an AudioTagController and observes the activity-scoped
 * ViewModel's photo. Each new photo stops playback and loads that photo's tag file and duration.
 * Recording checks the audio permission and asks before overwriting a single photo's existing tag.
 * While recording, it locks orientation, holds a dim wake lock and advances a self-reposting 1 s
 * timer, and stopRecordingAudioTag later restores all of these. Playback time is also advanced by
 * a 1 s tick that compares against the stored duration. View work arising from controller
 * callbacks is posted to the UI thread.
 */
package com.pelvovel.goldcamera.audiotag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.common.FragmentPermissionRequester;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils.GalleryPhoto;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

	public class AudioTagFragment extends Fragment {
	
	/**
	 * Published through ViewModel.stateData; starts as IDLE.
	 */
	public enum State {
		IDLE,
		PLAYING,
		RECORDING;
	}
	
	/**
	 * Obtained at activity scope, so anything using the same activity's provider can set the photo
	 * or watch the state.
	 */
	public static class ViewModel extends androidx.lifecycle.ViewModel {
		
		private MutableLiveData<GalleryPhoto> photoData;
		private MutableLiveData<State> stateData;
		
		public ViewModel() {
			photoData = new MutableLiveData<>();
			stateData = new MutableLiveData<>();
			stateData.setValue(State.IDLE);
		}
		
		public LiveData<GalleryPhoto> getPhoto() {
			return photoData;
		}
		
		public LiveData<State> getState() {
			return stateData;
		}
		
		public void setPhoto(GalleryPhoto photo) {
			photoData.setValue(photo);
		}
	}
	
	private AudioTagController audioTagController;
	private boolean hasAudioTag;
	private PermissionChecker permissionChecker;
	private PermissionRequester permissionRequester;
	private boolean playing;
	private boolean recording;
	/**
	 * playbackPosition, playbackDuration and recordingElapsed are all in milliseconds.
	 */
	private int playbackPosition;
	private int playbackDuration;
	private int recordingElapsed;
	private File audioTagFile;
	private TextView durationText;
	private ImageButton toggleButton;
	private ImageButton settingsButton;
	private WakeLock wakeLock;
	private ViewModel viewModel;
	private GalleryPhoto selectedPhoto;
	/**
	 * Kept so that the permission result and the overwrite confirmation can resume recording with
	 * the same list.
	 */
	private List<GalleryPhoto> selectedPhotos;
	/**
	 * Orientation request saved before recording locks it, and restored when recording stops or
	 * fails.
	 */
	private int savedOrientation;
	/**
	 * Latest pending playback runnable, kept so stopAudioTag can remove it from durationText's
	 * queue.
	 */
	private Runnable playbackTick;
	
	/**
	 * Called on the controller's worker thread, so the state is set with postValue and the failure
	 * path is posted to the UI thread.
	 */
	private void showRecordingResult(AudioTagController.Error result) {
		if (result == null) {
			Timber.d("Recording started");
			viewModel.stateData.postValue(State.RECORDING);
		} else {
			Timber.e("%s", result);
			toggleButton.post(() -> { onRecordingFailed(); });
		}
	}
	
	/**
	 * Undoes what startRecordingNow set up; the recording timer stops at its next tick because
	 * recording is now false.
	 */
	private void onRecordingFailed() {
		recording = false;
		Activity activity = getActivity();
		if (activity != null) {
			activity.setRequestedOrientation(savedOrientation);
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		updateTimeLabel();
	}
	
	private void handleAudioTagLookup(Activity activity, File audioTag) {
		activity.runOnUiThread(() -> { onAudioTagChecked(audioTag, activity); });
	}
	
	private void finishRecordingOnUi(Callback<File> callback, File file) {
		toggleButton.post(() -> { onRecordingStopped(file, callback); });
	}
	
	private void showSettingsDialog() {
		AudioTagSettingsDialogFragment fragment = new AudioTagSettingsDialogFragment();
		fragment.show(getChildFragmentManager(), "settings");
	}
	
	private void startPlayback(Activity activity) {
		// Any held lock is released before a new one is taken; the 30-minute timeout caps how long
		// it can be held.
		if (!playing) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			
			PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cameraplus:wakelock");
			wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
			
			toggleButton.setImageResource(R.drawable.play_to_stop_button);
			((AnimatedVectorDrawable) toggleButton.getDrawable()).start();
			playing = true;
			// The current file is captured so that later ticks can tell whether the tag changed in
			// the meantime.
			File current = audioTagFile;
			playbackPosition = 0;
			updateTimeLabel();
			audioTagController.playAudioTag(current);
			playbackTick = () -> { onPlaybackDelayElapsed(current); };
			durationText.postDelayed(playbackTick, 1000);
			viewModel.stateData.setValue(State.PLAYING);
		}
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views found in onViewCreated already exist here, so their listeners can be attached.
		audioTagController =
				new AudioTagController(new AudioTagRecorder(),
						new AudioTagRepository(getActivity()),
						GoldCamera.getInstance().getVideoEncoder());
		permissionRequester = new FragmentPermissionRequester(this);
		permissionChecker = new AndroidPermissionChecker(getActivity());
		toggleButton.setOnClickListener((v) -> { onToggleClicked(v); });
		settingsButton.setOnClickListener((v) -> { onSettingsClicked(v); });
		viewModel = ViewModelProviders.of(getActivity()).get(ViewModel.class);
		viewModel.getPhoto().observe(getViewLifecycleOwner(), (v) -> { onPhotoChanged(v); });
	}
	
	@Override
	public void onAttachFragment(@NonNull Fragment childFragment) {
		// Wires the callback each time a settings sheet is attached as a child.
		if (childFragment instanceof AudioTagSettingsDialogFragment) {
			AudioTagSettingsDialogFragment dialog = (AudioTagSettingsDialogFragment) childFragment;
			dialog.setCallback((button) -> { onSettingsButtonSelected(childFragment, button); });
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audiotag, container, false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopAudioTag(); //Stop the audio tag if it is playing
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Only the first permission result is checked; recording resumes with the list saved
		// before the request.
		if (permissions.length > 0 && grantResults.length > 0 &&
				permissions[0].equals(android.Manifest.permission.RECORD_AUDIO) &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRecordingAudioTag(getActivity(), selectedPhotos);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Releases the lock but keeps the field; later code checks isHeld before releasing again.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		toggleButton = view.findViewById(R.id.imagebutton_audiotag_toggle);
		durationText = view.findViewById(R.id.textview_audiotag_duration);
		settingsButton = view.findViewById(R.id.imagebutton_audiotag_settings);
	}
	
	private void startRecordingNow(Activity activity) {
		savedOrientation = activity.getRequestedOrientation();
		// The orientation is locked for the length of the recording.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cameraplus:wakelock");
		wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
		
		// Set before the controller reports back; onRecordingFailed clears it if the start fails.
		recording = true;
		audioTagController.recordAudioTag(selectedPhotos, (result) -> { showRecordingResult(result); });
		recordingElapsed = 0;
		updateTimeLabel();
		// The first tick comes after 1.1 s and later ticks every 1 s, so the label shows 0:01 at
		// 1.1 s and 0:02 at 2.1 s.
		durationText.postDelayed(() -> { tickRecordingTimer(); }, 1100);
	}
	
	/**
	 * Returns silently if a recording is already in progress.
	 */
	public void startRecordingAudioTag(Activity activity, List<GalleryPhoto> photos) {
		if (permissionChecker.hasPermission(PermissionType.AUDIO)) {
			if (recording) {
				return;
			}
			
			selectedPhotos = photos;
			
			// A single photo is checked for an existing tag first, and the user is asked before it
			// is overwritten. Several photos have their tags deleted without asking. Those
			// deletions are queued on the controller's executor ahead of the record task, so they
			// complete before recording starts.
			if (photos.size() == 1) {
				audioTagController.getAudioTag(photos.get(0), file -> { handleAudioTagLookup(activity, file); });
			} else {
				for (GalleryPhoto photo : photos) {
					deleteAudioTag(photo, null);
				}
				startRecordingNow(activity);
			}
		} else {
			selectedPhotos = photos;
			permissionRequester.requestPermission(PermissionType.AUDIO);
		}
	}
	
	/**
	 * Acts only while playing: it removes the pending tick, stops the player, resets the position
	 * and sets the state to IDLE.
	 */
	public void stopAudioTag() {
		if (playing) {
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				
				wakeLock = null;
			}
			
			toggleButton.setImageResource(R.drawable.stop_to_play_button);
			((AnimatedVectorDrawable) toggleButton.getDrawable()).start();
			playing = false;
			durationText.removeCallbacks(playbackTick);
			audioTagController.stopAudioTag();
			playbackPosition = 0;
			settingsButton.setVisibility(View.VISIBLE);
			updateTimeLabel();
			viewModel.stateData.setValue(State.IDLE);
		}
	}
	
	/**
	 * Does nothing when not recording; the callback is run later on the UI thread through
	 * finishRecordingOnUi.
	 */
	public void stopRecordingAudioTag(Callback<File> callback) {
		if (recording) {
			audioTagController.finishRecording((file) -> { finishRecordingOnUi(callback, file); });
		}
	}
	
	/**
	 * While recording, both buttons are hidden and the label shows elapsed time as m:ss. Otherwise
	 * it shows position / duration; for example, 75000 ms of a 125000 ms tag gives 1:15 / 2:05.
	 */
	private void updateTimeLabel() {
		TextView view = durationText;
		String text;
		
		if (recording) {
			toggleButton.setVisibility(View.GONE);
			settingsButton.setVisibility(View.GONE);
			text =
					String.format(Locale.US,
							"%d:%02d",
							(recordingElapsed / 1000) / 60,
							(recordingElapsed / 1000) % 60);
		} else {
			if (!playing) {
				settingsButton.setVisibility(View.VISIBLE);
			}
			
			toggleButton.setVisibility(View.VISIBLE);
			text =
					String.format(Locale.US,
							"%d:%02d / %d:%02d",
							(playbackPosition / 1000) / 60,
							(playbackPosition / 1000) % 60,
							(playbackDuration / 1000) / 60,
							(playbackDuration / 1000) % 60);
		}
		
		view.setText(text);
	}
	
	private void advancePlayback(File file) {
		// Comparing by identity makes ticks for a file that is no longer current return early.
		if (file != audioTagFile) {
			return;
		}
		
		if (playing) {
			// The position is advanced before the comparison. With a 2500 ms duration, the ticks
			// at 1 s and 2 s reschedule, and the tick at 3 s (3000 ≥ 2500) stops playback.
			if ((playbackPosition += 1000) < playbackDuration) {
				playbackTick = () -> { checkPlaybackProgress(file); };
				durationText.postDelayed(playbackTick, 1000);
			} else {
				stopAudioTag(); //Playback ended
			}
			
			updateTimeLabel();
		}
	}
	
	private void deleteAudioTag(GalleryPhoto photo, Callback<AudioTagEntity> callback) {
		audioTagController.deleteAudioTag(photo, callback);
		// With audioTagFile cleared, any pending tick for the old file returns early.
		audioTagFile = null;
	}
	
	private void tickRecordingTimer() {
		// Stops reposting once recording is false.
		if (recording) {
			recordingElapsed += 1000;
			durationText.postDelayed(() -> { tickRecordingTimer(); }, 1000);
			updateTimeLabel();
		}
	}
	
	private void checkPlaybackProgress(File lastScheduledFile) {
		advancePlayback(lastScheduledFile);
	}
	
	private void onTagDeleted(AudioTagEntity entity) {
		if (entity != null) {
			hasAudioTag = true;
		}
	}
	
	/**
	 * Reads the duration on the calling thread. A null file leaves playbackDuration unchanged.
	 */
	private void loadDuration() {
        if (audioTagFile != null) {
            playbackDuration = audioTagController.getAudioTagDuration(audioTagFile);
            playbackPosition = 0;
            updateTimeLabel();
        }
    }
	
	private void onAudioTagReady(File file) {
		// Runs on the controller's worker thread, so the assignment and label update are moved to
		// the UI thread.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> { audioTagFile = file; loadDuration(); });
		}
	}
	
	private void onAudioTagChecked(File result, Activity activity) {
		// Null means the photo has no tag yet, so recording starts without asking.
		if (result == null) {
			startRecordingNow(activity);
		} else {
			confirmOverwrite(activity);
		}
	}
	
	/**
	 * Restores orientation and the wake lock after recording, reads the new tag's duration, and
	 * then hands the tag to the caller's callback.
	 */
	private void onRecordingStopped(File tag, Callback<File> callback) {
		audioTagFile = tag;
		recording = false;
		Activity activity = getActivity();
		if (activity != null) {
			activity.setRequestedOrientation(savedOrientation);
		}
		viewModel.stateData.postValue(State.IDLE);
		
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		
		// Check the audio tag length
		playbackDuration = audioTagController.getAudioTagDuration(audioTagFile);
		
		if (hasAudioTag) {
			hasAudioTag = false;
		}
		
		playbackPosition = 0;
		updateTimeLabel();
		
		if (callback != null) {
			callback.onComplete(tag);
		}
	}
	
	private void onToggleClicked(View v) {
		if (playing) {
			stopAudioTag();
		} else {
			startPlayback(getActivity());
		}
	}
	
	private void onSettingsClicked(View v) {
		showSettingsDialog();
	}
	
	private void onPhotoChanged(GalleryPhoto photo) {
		// A null photo is ignored and leaves the current selection in place.
		if (photo != null) {
			selectedPhoto = photo;
			stopAudioTag();
			audioTagController.getAudioTag(photo, (file) -> { onAudioTagReady(file); });
		}
	}
	
	private void onSettingsButtonSelected(Fragment childFragment, AudioTagSettingsDialogFragment.Button button) {
		// Recording and deletion both act on the single selected photo.
		if (button == AudioTagSettingsDialogFragment.Button.RECORD) {
			startRecordingAudioTag(getActivity(), Collections.singletonList(selectedPhoto));
		} else {
			stopAudioTag();
			deleteAudioTag(selectedPhoto, null);
		}
		
		((AudioTagSettingsDialogFragment) childFragment).dismissAllowingStateLoss();
	}
	
	private void onPlaybackDelayElapsed(File current) {
		advancePlayback(current);
	}
	
	private void confirmOverwrite(Activity activity) { //Notify the user in case the audio tag already exists
		// The positive button deletes the tag and restarts recording; the neutral button does
		// nothing.
		DialogViewModel dialog = new DialogViewModel();
		dialog.setMessage(
				activity.getResources().getString(R.string.audiotag_confirmation_title));
		dialog.addButton(new DialogViewModel.Button(
				DialogInterface.BUTTON_POSITIVE,
				activity.getResources().getString(R.string.audiotag_confirmation_yes),
				(dialogInterface, w) -> {onOverwriteConfirmed(activity, dialogInterface, w);}));
		dialog.addButton(new DialogViewModel.Button(
				DialogInterface.BUTTON_NEUTRAL,
				activity.getResources().getString(R.string.audiotag_confirmation_no),
				(dialogInterface, w) -> {}));
		QuickDialog.show(dialog, activity);
	}
	
	private void onOverwriteConfirmed(Activity activity, DialogInterface dialogInterface, int w) {
		// The delete is queued before the new lookup on the same executor. The lookup therefore
		// finds no tag and records straight away, without asking a second time.
		deleteAudioTag(selectedPhotos.get(0), (tag) -> onTagDeleted(tag));
		
		startRecordingAudioTag(activity, selectedPhotos);
	}

}
