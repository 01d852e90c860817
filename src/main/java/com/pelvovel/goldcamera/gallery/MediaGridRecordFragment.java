/*
 * Shows the items chosen in the grid as a horizontal strip, hosts a child AudioTagFragment and
 * drives recording with its record and stop buttons. The items come from the activity-scoped
 * MediaGridRecordViewModel, and the recording state comes from the activity-scoped
 * AudioTagFragment.ViewModel. onViewCreated builds the strip and finds the buttons first;
 * onActivityCreated then fills the strip, adds the child fragment and attaches the click handlers.
 * The finished file goes to the callback the activity sets, either on stop or when the fragment is
 * destroyed mid-recording.
 */
package com.pelvovel.goldcamera.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.audiotag.AudioTagFragment;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaGridRecordFragment extends Fragment {
    /**
     * Set only when the child attaches in onAttachFragment; until then the button handlers do
     * nothing.
     */
    private AudioTagFragment audioTagFragment;
    private Callback<File> callback;
    private MediaGridRecordFragment.RecordItemAdapter adapter;
    private View audioTagContainer;
    private ImageButton recordButton;
    private ImageButton stopButton;
    /**
     * True between a start and a stop; it tells onDestroy whether a recording still has to be
     * ended.
     */
    private boolean recording;

    private void dispatchRecordedFile(File file) {
        if (callback != null) {
            callback.onComplete(file);
        }
    }

    private void notifyCallback(File file) {
        if (callback != null) {
            callback.onComplete(file);
        }
    }

    /**
     * Only IDLE and RECORDING change the UI; other states are ignored. INVISIBLE keeps the
     * container's layout space while hiding it.
     */
    private void onStateChanged(AudioTagFragment.State state) {
        if (state == AudioTagFragment.State.IDLE) {
            audioTagContainer.setVisibility(View.INVISIBLE);
        } else if (state == AudioTagFragment.State.RECORDING) {
            audioTagContainer.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only items still selected in the strip are recorded, since a tap there can unselect them.
     * Those items are marked as tagged as soon as recording starts, which changes the same objects
     * the grid shows.
     */
    private void startRecording(MediaGridRecordViewModel viewModel, View view) {
        if (audioTagFragment != null) {
            recording = true;
            recordButton.setVisibility(View.GONE);
            List<ImageAlbumsUtils.GalleryPhoto> galleryPhotos = new ArrayList<>();

            for (MediaItem mediaItem : viewModel.getMediaItems()) {
                if (mediaItem.isSelected()) {
                    galleryPhotos.add(mediaItem.getPhoto());
                    mediaItem.setAudioTagAvailable(true);
                }
            }

            audioTagFragment.startRecordingAudioTag(getActivity(), galleryPhotos);
        }
    }

    /**
     * The file is handed to the activity through notifyCallback; the activity then removes this
     * fragment.
     */
    private void stopRecording(View view) {
        if (audioTagFragment != null) {
            recording = false;
            stopButton.setVisibility(View.GONE);
            audioTagFragment.stopRecordingAudioTag(this::notifyCallback);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so this is the instance onRecordAudioTagClicked filled in. Its
        // list must already be set, or update receives null.
        MediaGridRecordViewModel viewModel = ViewModelProviders.of(getActivity()).get(MediaGridRecordViewModel.class);

        ViewModelProviders.of(getActivity())
                .get(AudioTagFragment.ViewModel.class)
                .getState()
                .observe(this, this::onStateChanged);

        // The adapter exists by now because onViewCreated runs before onActivityCreated.
        adapter.update(viewModel.getMediaItems());

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container_mediagridrecord_audiotag, new AudioTagFragment(), "AudioTagFragment")
                .commit();

        recordButton.setOnClickListener(view -> startRecording(viewModel, view));
        stopButton.setOnClickListener(view -> stopRecording(view));
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        if (childFragment instanceof AudioTagFragment) {
            AudioTagFragment fragment = (AudioTagFragment) childFragment;
            audioTagFragment = fragment;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mediagrid_record, container, false);
    }

    /**
     * A recording still running when the fragment goes away is stopped here, so its file still
     * reaches the callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recording) {
            if (audioTagFragment != null) {
                audioTagFragment.stopRecordingAudioTag(this::dispatchRecordedFile);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        audioTagContainer = view.findViewById(R.id.container_mediagridrecord_audiotag);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_mediagridrecord_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        adapter = new MediaGridRecordFragment.RecordItemAdapter();
        recyclerView.setAdapter(adapter);

        recordButton = view.findViewById(R.id.imagebutton_mediagridrecord_record);
        stopButton = view.findViewById(R.id.imagebutton_mediagridrecord_stop);
    }

    /**
     * Called from the activity's onAttachFragment; with no callback set, recorded files are
     * dropped.
     */
    public void setCallback(Callback<File> callback) {
        this.callback = callback;
    }

    /**
     * A plain list of the passed items with no selection mode: each tap toggles the item.
     */
    private class RecordItemAdapter extends RecyclerView.Adapter<RecordItemAdapter.RecordItemViewHolder> {
        private List<MediaItem> mediaItems = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull RecordItemViewHolder recordItemViewHolder, int position) {
            MediaItem mediaItem = mediaItems.get(position);
            recordItemViewHolder.bind(mediaItem);
        }

        @NonNull
        @Override
        public RecordItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new RecordItemViewHolder(
                    LayoutInflater
                            .from(viewGroup.getContext())
                            .inflate(R.layout.item_mediagridrecord_media, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            return mediaItems.size();
        }

        /**
         * Copies the references into its own list; the MediaItem objects themselves stay shared
         * with the grid.
         */
        public void update(List<MediaItem> mediaItems) {
            this.mediaItems.clear();
            this.mediaItems.addAll(mediaItems);
            notifyDataSetChanged();
        }

        private class RecordItemViewHolder extends RecyclerView.ViewHolder {
            private MediaItem item;
            private ImageView imageView;
            private ImageView audioTagIcon;
            private CheckBox checkBox;

            RecordItemViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageview_item_media);
                audioTagIcon = itemView.findViewById(R.id.imageview_item_audiotag);
                checkBox = itemView.findViewById(R.id.checkbox_item_select);
                itemView.setOnClickListener(this::onItemClick);
            }

            /**
             * Flips the shared item's flag, which decides whether startRecording includes it.
             */
            private void onItemClick(View view) {
                item.setSelected(!item.isSelected());
                checkBox.setChecked(item.isSelected());
            }

            /**
             * Recycled rows get every state reset here; the checkbox reflects the item's current
             * selected flag.
             */
            void bind(MediaItem item) {
                this.item = item;
                Glide.with(imageView)
                        .load(Uri.parse(item.getPhoto().getUri()))
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_error)
                        .into(imageView);
                audioTagIcon.setVisibility(item.isAudioTagAvailable() ? View.VISIBLE : View.GONE);
                checkBox.setChecked(item.isSelected());
            }
        }
    }
}
