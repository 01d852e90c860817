/*
 * Screen for recording one audio tag across several gallery items. The items come from
 * AudioTagRecordViewModel and are shown in a horizontal checkable list, all selected at first. The
 * record button passes the selection to a child AudioTagFragment, whose shared AudioTagViewModel
 * state shows that child's container and the stop button. Stopping, or destroying the screen
 * mid-recording, sends the saved path to the view model's save callback.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentAudioTagRecordBinding;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiItemMediaHorizontalBinding;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioTagRecordFragment extends Fragment {

    private ComLivUiFragmentAudioTagRecordBinding binding;
    private AudioTagFragment audioTagFragment;

    // ViewModel
    private AudioTagRecordViewModel viewModel;

    // State
    private boolean recording;

    /**
     * Expects setMediaItems to have been called on the activity-scoped view model first, since the
     * adapter copies that list.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());

        viewModel = viewModelProvider.get(AudioTagRecordViewModel.class);

        MediaAdapter adapter = new MediaAdapter();
        binding.recyclerView.setAdapter(adapter);
        adapter.update(viewModel.getMediaItems());

        AudioTagViewModel audioTagViewModel = viewModelProvider.get(AudioTagViewModel.class);
        audioTagViewModel.getState().observe(getViewLifecycleOwner(), this::onStateChanged);

        binding.recordButton.setOnClickListener(this::onRecordClicked);
        binding.stopButton.setOnClickListener(this::onStopClicked);

        // The child is added only on first creation; after recreation the fragment manager
        // restores it and onAttachFragment picks it up again.
        if (savedInstanceState == null) getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.audioTagFragmentContainer, new AudioTagFragment())
                .commit();
    }

    /**
     * Keeps the reference to the child AudioTagFragment, both on first add and on restore.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        if (childFragment instanceof AudioTagFragment)
            audioTagFragment = (AudioTagFragment) childFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentAudioTagRecordBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * If destroyed mid-recording, the child is told to finish so the tag is still saved and
     * reported.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recording && audioTagFragment != null) {
            audioTagFragment.stopRecordingAudioTag(this::onAudioTagSavedOnDestroy);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
    }

    /**
     * Lists the media to tag; the selected list it keeps is handed to the view model and changed
     * in place.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

        private List<MediaItem> items = Collections.emptyList();
        private List<MediaItem> selectedItems = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MediaViewHolder(ComLivUiItemMediaHorizontalBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false)
            );
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the incoming list and starts with every item selected. The selected list is
         * passed by reference, so later toggles show up in the view model.
         */
        public void update(List<MediaItem> items) {
            this.items = new ArrayList<>(items);
            this.selectedItems = new ArrayList<>(items);
            viewModel.setSelectedMediaItems(selectedItems);
            notifyDataSetChanged();
        }

        private class MediaViewHolder extends RecyclerView.ViewHolder {

            private ComLivUiItemMediaHorizontalBinding binding;
            private MediaItem mediaItem;

            MediaViewHolder(@NonNull ComLivUiItemMediaHorizontalBinding binding) {
                super(binding.getRoot());
                this.binding = binding;

                // Tapping a row toggles its membership and checkbox, then re-publishes the
                // selection.
                binding.getRoot().setOnClickListener(v -> {
                    if (selectedItems.contains(mediaItem)) {
                        selectedItems.remove(mediaItem);
                        binding.checkBox.setChecked(false);
                    } else {
                        selectedItems.add(mediaItem);
                        binding.checkBox.setChecked(true);
                    }

                    viewModel.setSelectedMediaItems(selectedItems);
                });
            }

            void bind(MediaItem mediaItem) {
                this.mediaItem = mediaItem;
                Glide.with(binding.mediaImageView).load(mediaItem.getContentUri()).into(binding.mediaImageView);
                binding.audioTagImageView.setVisibility(mediaItem.getAudioTagEntity() != null ? View.VISIBLE : View.GONE);
                // Rebinding restores the checkbox from the selection, so recycled rows show the
                // right state.
                binding.checkBox.setChecked(selectedItems.contains(mediaItem));
            }
        }
    }

    /**
     * Receives the child's start result; on false the record button comes back so the user can
     * retry.
     */
    private void onRecordingStopped(Boolean result) {
        if (!result) {
            recording = false;
            binding.recordButton.setVisibility(View.VISIBLE);
        }
    }

    private void onAudioTagSaved(String path) {
        if (viewModel.getAudioTagSaveCallback() != null)
            viewModel.getAudioTagSaveCallback().onComplete(path);
    }

    private void onAudioTagSavedOnDestroy(String path) {
        if (viewModel.getAudioTagSaveCallback() != null)
            viewModel.getAudioTagSaveCallback().onComplete(path);
    }

    /**
     * Ignored until the child is attached or while already recording.
     */
    private void onRecordClicked(View view) {
        if (audioTagFragment == null || recording) return;

        recording = true;
        binding.recordButton.setVisibility(View.GONE);

        audioTagFragment.startRecordingAudioTag(
                requireActivity(),
                viewModel.getSelectedMediaItems(),
                this::onRecordingStopped);
    }

    /**
     * Ignored unless recording; the saved path reaches onAudioTagSaved.
     */
    private void onStopClicked(View view) {
        if (audioTagFragment == null || !recording) return;

        recording = false;
        binding.stopButton.setVisibility(View.GONE);

        audioTagFragment.stopRecordingAudioTag(this::onAudioTagSaved);
    }

    /**
     * IDLE hides the child's container; RECORDING shows it with the stop button. Other states
     * leave the views as they are.
     */
    private void onStateChanged(AudioTagViewModel.State state) {
        if (state == AudioTagViewModel.State.IDLE) {
            binding.audioTagFragmentContainer.setVisibility(View.INVISIBLE);
        } else if (state == AudioTagViewModel.State.RECORDING) {
            binding.audioTagFragmentContainer.setVisibility(View.VISIBLE);
            binding.stopButton.setVisibility(View.VISIBLE);
        }
    }
}
