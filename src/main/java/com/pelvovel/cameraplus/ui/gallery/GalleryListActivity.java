/*
 * Hosts the media list for an optional album, named through the intent, and returns the tapped
 * item's id to the caller as the activity result. The select button toggles multi-select in
 * GalleryListViewModel; while it is on, the record button opens an AudioTagRecordFragment over the
 * list for the chosen items. Items from the media repository flow into the list view model. Back,
 * from the hardware key or the on-screen button, closes the recorder first and finishes only when
 * no recorder is shown.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagRecordFragment;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagRecordViewModel;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiActivityGalleryListBinding;

import java.util.List;

public class GalleryListActivity extends FragmentActivity {

    /**
     * Intent extra and fragment argument key for the album title; when it is absent, no title is
     * set and the fragment gets no arguments.
     */
    public static final String ALBUM_NAME_KEY = "AlbumNameKey";
    public static final String MEDIA_ID_KEY = "MediaIdKey";

    private ComLivUiActivityGalleryListBinding binding;
    private GalleryListViewModel viewModel;
    /**
     * Mirrors the flag pushed into the view model, so onSelectClicked knows which mode it is in.
     */
    private boolean multiSelectEnabled;

    private void handleBack() {
        // Looked up by the class-name tag that onRecordClicked uses when it adds the fragment.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(AudioTagRecordFragment.class.getName());
        if (fragment != null) {
            closeAudioTagRecord(fragment);
        }
        else {
            finish();
        }
    }

    private void onBackClicked(View view) {
        handleBack();
    }

    private void onMediaSelected(MediaItem mediaItem) {
        // Null selections are ignored, so only a real item ends the activity.
        if (mediaItem != null) {
            Intent intent = new Intent();
            intent.putExtra(MEDIA_ID_KEY, mediaItem.getId());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void onSelectClicked(View view) {
        // In multi-select the button acts as cancel: it closes an open recorder, which also leaves
        // multi-select, and otherwise just leaves multi-select.
        if (multiSelectEnabled) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag(AudioTagRecordFragment.class.getName());
            if (fragment != null) {
                closeAudioTagRecord(fragment);
            }
            else {
                exitMultiSelect();
            }
        }
        else {
            enterMultiSelect();
        }
    }

    private void onRecordClicked(AudioTagRecordViewModel vm, View view) {
        List<MediaItem> mediaItems = viewModel.getMultiSelectMediaList();
        // With nothing chosen, record only leaves multi-select and does not open the recorder.
        if (mediaItems != null && mediaItems.size() > 0) {
            vm.setMediaItems(mediaItems);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.audioTagRecordContainer,
                            new AudioTagRecordFragment(), AudioTagRecordFragment.class.getName())
                    .commit();
            binding.audioTagRecordContainer.setVisibility(View.VISIBLE);
            binding.backButton.setVisibility(View.GONE);
        }
        else {
            exitMultiSelect();
        }
    }

    private void onAudioTagSaved(String path) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                AudioTagRecordFragment.class.getName());
        // The recorder closes whether or not a path came back; a null path only skips the toast.
        closeAudioTagRecord(fragment);
        if (path != null) {
            Toast.makeText(this, getResources().getString(R.string.com_pelvovel_ui_audio_tag_save),
                           Toast.LENGTH_SHORT).show();
        }
    }

    private void closeAudioTagRecord(Fragment fragment) {
        // Leaving multi-select here means every way of closing the recorder also resets the select
        // and record buttons.
        exitMultiSelect();
        binding.audioTagRecordContainer.setVisibility(View.GONE);
        // Null when the tag lookup found nothing; the container is still hidden and the back
        // button shown again.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        binding.backButton.setVisibility(View.VISIBLE);
    }

    private void exitMultiSelect() {
        multiSelectEnabled = false;
        binding.selectButton.setText(R.string.com_pelvovel_ui_gallery_select);
        binding.selectButton.setTextColor(0xFFFFFFFF);
        binding.recordButton.setVisibility(View.GONE);
        viewModel.setMultiSelectEnabled(false);
    }

    private void enterMultiSelect() {
        multiSelectEnabled = true;
        binding.selectButton.setText(R.string.com_pelvovel_ui_gallery_cancel);
        binding.selectButton.setTextColor(0xFF00FFFF);
        binding.recordButton.setVisibility(View.VISIBLE);
        viewModel.setMultiSelectEnabled(true);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ComLivUiActivityGalleryListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        binding.backButton.setOnClickListener(this::onBackClicked);
        String albumName = getIntent().getStringExtra(ALBUM_NAME_KEY);
        if (albumName != null) {
            binding.titleTextView.setText(albumName);
        }

        // Provider on this activity, so both view models are shared with fragments that request
        // them through requireActivity().
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(GalleryListViewModel.class);
        viewModel.getSelectedMedia().observe(this, this::onMediaSelected);
        binding.selectButton.setOnClickListener(this::onSelectClicked);

        AudioTagRecordViewModel audioTagRecordViewModel =
                viewModelProvider.get(AudioTagRecordViewModel.class);
        binding.recordButton.setOnClickListener(
                view -> onRecordClicked(audioTagRecordViewModel, view));
        audioTagRecordViewModel.setAudioTagSaveCallback(this::onAudioTagSaved);

        // Each repository update regroups the items through viewModel.setMediaItems while this
        // activity is active.
        CameraPlusUI.getMediaRepository().getMediaItems().observe(this, viewModel::setMediaItems);

        // Only on a fresh start; after recreation the fragment manager restores the existing list
        // fragment, and adding another here would create a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new GalleryListFragment();

            if (albumName != null) {
                Bundle args = new Bundle();
                args.putString(ALBUM_NAME_KEY, albumName);
                fragment.setArguments(args);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainerView, fragment)
                    .commit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, hiding the status and navigation bars
        // while content is laid out beneath them.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
    }
}
