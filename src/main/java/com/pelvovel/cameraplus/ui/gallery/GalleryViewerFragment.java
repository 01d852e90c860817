/*
 * Drives the main gallery screen: a two-page pager of the media grid and the album list, a tab
 * pair to switch pages, and a select mode that leads to recording an audio tag for the chosen
 * items. Media from the shared repository is fanned out to the list and album view models. The
 * recording flag tracks select mode, and toggling it updates the button row and the list view
 * model's multi-select flag. Recording shows AudioTagRecordFragment in a child container; saving
 * or backing out removes it and ends select mode.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagRecordFragment;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagRecordViewModel;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentGalleryViewerBinding;

import java.util.List;

public class GalleryViewerFragment extends Fragment {
    private ComLivUiFragmentGalleryViewerBinding binding;

    private GalleryListViewModel listViewModel;
    /**
     * True while select mode is on; saved and restored across recreation.
     */
    private boolean recording;
    /**
     * Starts true to match the pager's first page, the grid.
     */
    private boolean photosShown = true;
    private static final String KEY_RECORDING = "recording";

    /**
     * Both view models receive the same list on each repository change.
     */
    private void onMediaItemsChanged(GalleryAlbumViewModel albumViewModel,
                                     List<MediaItem> mediaItems) {
        listViewModel.setMediaItems(mediaItems);
        albumViewModel.setMediaItems(mediaItems);
    }

    /**
     * Cancel path: if a record fragment is open it is removed along with select mode; otherwise
     * select mode just ends.
     */
    private void onSelectClick(View view) {
        if (recording) {
            Fragment audioTagRecordFragment = getChildFragmentManager()
                    .findFragmentByTag(AudioTagRecordFragment.class.getName());
            if (audioTagRecordFragment != null) {
                exitRecordMode(audioTagRecordFragment);
            } else {
                disableSelectMode();
            }
        } else {
            enableSelectMode();
        }
    }

    /**
     * Needs at least one picked item; with none, the tap simply leaves select mode.
     */
    private void onRecordClick(AudioTagRecordViewModel audioTagRecordViewModel, View view) {
        List<MediaItem> mediaItems = listViewModel.getMultiSelectMediaList();
        if (mediaItems != null && mediaItems.size() > 0) {
            audioTagRecordViewModel.setMediaItems(mediaItems);
            // Tagged by class name so the select, back and save handlers can find it again.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.recordFragmentContainer, new AudioTagRecordFragment(),
                            AudioTagRecordFragment.class.getName())
                    .commit();
            binding.recordFragmentContainer.setVisibility(View.VISIBLE);
            binding.backButton.setVisibility(View.GONE);
        } else {
            disableSelectMode();
        }
    }

    /**
     * Ends record mode on every save callback; the toast appears only when a description is
     * passed.
     */
    private void onAudioTagSaved(String description) {
        Fragment audioTagRecordFragment = getChildFragmentManager()
                .findFragmentByTag(AudioTagRecordFragment.class.getName());
        exitRecordMode(audioTagRecordFragment);
        if (description != null) {
            Toast.makeText(requireContext(),
                    getResources().getString(R.string.com_pelvovel_ui_audio_tag_save),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the record panel if present, otherwise finishes the host activity.
     */
    private void onBackClick(View view) {
        Fragment audioTagRecordFragment = getChildFragmentManager()
                .findFragmentByTag(AudioTagRecordFragment.class.getName());
        if (audioTagRecordFragment != null) {
            exitRecordMode(audioTagRecordFragment);
        } else {
            requireActivity().finish();
        }
    }

    private void onPhotosClick(View view) {
        showPhotos();
    }

    private void onAlbumsClick(View view) {
        showAlbums();
    }

    /**
     * Select mode is turned off first; a null fragment still hides the container and restores the
     * back button.
     */
    private void exitRecordMode(Fragment fragment) {
        disableSelectMode();
        binding.recordFragmentContainer.setVisibility(View.GONE);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        binding.backButton.setVisibility(View.VISIBLE);
    }

    /**
     * The guard stops re-entry: setCurrentItem fires onPageSelected, which calls back here and
     * finds photosShown already false. The albums tab takes the photos tab's current colour as its
     * highlight, and photos turns white.
     */
    private void showAlbums() {
        if (photosShown) {
            photosShown = false;
            binding.albumsButton.setTextColor(binding.photosButton.getCurrentTextColor());
            binding.photosButton.setTextColor(Color.WHITE);
            binding.viewPager.setCurrentItem(1);
            binding.selectButton.setVisibility(View.GONE);
            binding.recordButton.setVisibility(View.GONE);
        }
    }

    private void showPhotos() {
        if (!photosShown) {
            photosShown = true;
            binding.photosButton.setTextColor(binding.albumsButton.getCurrentTextColor());
            binding.albumsButton.setTextColor(Color.WHITE);
            binding.viewPager.setCurrentItem(0);
            binding.selectButton.setVisibility(View.VISIBLE);
            // The record button comes back only if select mode is still on.
            binding.recordButton.setVisibility(recording ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Through the view model, this also clears the grid adapter's picks.
     */
    private void disableSelectMode() {
        recording = false;
        binding.selectButton.setText(R.string.com_pelvovel_ui_gallery_select);
        binding.selectButton.setTextColor(Color.WHITE);
        binding.recordButton.setVisibility(View.GONE);

        listViewModel.setMultiSelectEnabled(false);
    }

    private void enableSelectMode() {
        recording = true;
        binding.selectButton.setText(R.string.com_pelvovel_ui_gallery_cancel);
        binding.selectButton.setTextColor(Color.CYAN);
        binding.recordButton.setVisibility(View.VISIBLE);
        listViewModel.setMultiSelectEnabled(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All view models come from the activity, so the list and album pages and the host share
        // them.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
        listViewModel = viewModelProvider.get(GalleryListViewModel.class);
        GalleryAlbumViewModel albumViewModel =
                viewModelProvider.get(GalleryAlbumViewModel.class);
        // The repository's list is observed for the view's lifetime and relayed to both view
        // models.
        CameraPlusUI.getMediaRepository().getMediaItems().observe(getViewLifecycleOwner(),
                mediaItems -> {
                    onMediaItemsChanged(albumViewModel, mediaItems);
                });

        binding.selectButton.setOnClickListener(this::onSelectClick);
        // Restored only after listViewModel is assigned, since enableSelectMode writes to it.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_RECORDING)) {
            enableSelectMode();
        }

        AudioTagRecordViewModel recordViewModel = viewModelProvider.get(AudioTagRecordViewModel.class);
        binding.recordButton.setOnClickListener(view -> onRecordClick(recordViewModel, view));
        // Replaces any earlier save callback on the shared record view model.
        recordViewModel.setAudioTagSaveCallback(this::onAudioTagSaved);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_RECORDING, recording);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentGalleryViewerBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.backButton.setOnClickListener(this::onBackClick);
        binding.photosButton.setOnClickListener(this::onPhotosClick);
        binding.albumsButton.setOnClickListener(this::onAlbumsClick);

        binding.viewPager.setAdapter(new GalleryPagerAdapter(this));
        // Keeps the tabs in sync when the user swipes between pages.
        binding.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) {
                    showPhotos();
                } else {
                    showAlbums();
                }
            }
        });
    }

    /**
     * Page 0 is the media grid; every other position, here only 1, is the album list.
     */
    private static class GalleryPagerAdapter extends FragmentStateAdapter {
        private GalleryPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new GalleryListFragment();
                default:
                    return new GalleryAlbumFragment();
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
