/*
 * Bottom sheet offering record or delete for an audio tag. Each tap reports the choice through the
 * callback set by the parent and marks it in an activity-scoped view model, whose hasSelected then
 * turns true until reset clears the flags.
 */
package com.pelvovel.goldcamera.audiotag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.root.R;

	public class AudioTagSettingsDialogFragment extends BottomSheetDialogFragment {
	
	public static enum Button {
		RECORD,
		DELETE
	}
	
	/**
	 * Shared at activity scope, so observers outside the sheet can read which option was picked
	 * until reset is called.
	 */
	public static class AudioTagSettingsViewModel extends ViewModel {
		
		private boolean deleteSelected;
		private MutableLiveData<Boolean> selectionState;
		private boolean recordSelected;
		
		public AudioTagSettingsViewModel() {
			selectionState = new MutableLiveData<>();
			reset();
		}
		
		/**
		 * Only sets a flag and never clears one, so after taps on both options both flags stay
		 * true until reset.
		 */
		private void select(boolean recordSelected) {
			if (recordSelected) {
				this.recordSelected = true;
			} else {
				deleteSelected = true;
			}
			
			selectionState.setValue(true);
		}
		
		public LiveData<Boolean> hasSelected() {
			return selectionState;
		}
		
		public boolean isDeleteSelected() {
			return deleteSelected;
		}
		
		public boolean isRecordSelected() {
			return recordSelected;
		}
		
		public void reset() {
			selectionState.setValue(false);
			deleteSelected = recordSelected = false;
		}
	}
	
	private Callback<Button> callback;
	private TextView deleteButton;
	private TextView recordButton;

	/**
	 * The callback runs before the model update; the parent's callback dismisses the sheet.
	 */
	private void onRecordClicked(AudioTagSettingsViewModel model, View view) {
		if (callback != null) {
			callback.onComplete(Button.RECORD);
		}

		model.select(true);
	}

	private void onDeleteClicked(AudioTagSettingsViewModel model, View view) {
		if (callback != null) {
			callback.onComplete(Button.DELETE);
		}

		model.select(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AudioTagSettingsViewModel model =
				ViewModelProviders.of(getActivity()).get(AudioTagSettingsViewModel.class);
		// The buttons were found in onViewCreated, which runs before this method.
		recordButton.setOnClickListener((v) -> onRecordClicked(model, v));
		deleteButton.setOnClickListener((v) -> onDeleteClicked(model, v));
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.audio_tag_settings_dialog, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recordButton = view.findViewById(R.id.textview_audiotag_settings_record);
		deleteButton = view.findViewById(R.id.textview_audiotag_settings_delete);
	}
	
	/**
	 * With no callback set, taps only update the view model.
	 */
	public void setCallback(Callback<Button> callback) {
		this.callback = callback;
	}
}
