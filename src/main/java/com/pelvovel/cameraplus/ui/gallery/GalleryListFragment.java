/*
 * Shows media items as a three-column grid, optionally limited to one album, and turns taps into
 * either a single pick or a multi-select toggle. Lists arrive through an activity-scoped
 * GalleryListViewModel, are filtered by the album name read in onCreateView, and are pushed into
 * the inner adapter. The view model's multi-select flag switches the adapter's mode, and taps flow
 * back to the view model as a picked item or as the current selection list. The binding from
 * onCreateView must exist before onActivityCreated wires the adapter and observers.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentGalleryListBinding;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiItemGalleryListBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GalleryListFragment extends Fragment {
    private GalleryListViewModel viewModel;

    private ComLivUiFragmentGalleryListBinding binding;
    /**
     * Album to restrict the grid to, read from arguments or saved state; null means every item is
     * shown.
     */
    private String albumName;

    /**
     * The adapter always receives a complete replacement list: the input itself, or a fresh list
     * of the items whose bucket matches albumName. For example, with an album name set and three
     * items of which one matches, the adapter gets a one-element list.
     */
    private void filterByAlbum(MediaAdapter adapter, List<MediaItem> mediaItems) {
        if (albumName == null) {
            adapter.update(mediaItems);
        } else {
            List<MediaItem> filtered = new ArrayList<>();
            for (MediaItem mediaItem : mediaItems) {
                if (StringUtils.equals(mediaItem.getBucket(), albumName)) {
                    filtered.add(mediaItem);
                }
            }
            adapter.update(filtered);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MediaAdapter adapter = new MediaAdapter();
        binding.recyclerView.setAdapter(adapter);
        // The grid shows nothing until the first list arrives, because the adapter starts empty.
        binding.recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));

        // Scoped to the activity, so the fragments and activity it hosts share this instance and
        // its lists.
        viewModel = new ViewModelProvider(requireActivity()).get(GalleryListViewModel.class);
        // Tied to the view lifecycle so updates stop when this view is torn down; each new list is
        // filtered before display.
        viewModel.getMediaItems().observe(getViewLifecycleOwner(), mediaItems -> {
            filterByAlbum(adapter, mediaItems);
        });
        viewModel.getMultiSelectEnabled().observe(getViewLifecycleOwner(), adapter::setMultiSelectEnabled);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Arguments win over saved state: when they exist they replace the bundle the album name
        // is read from.
        if (arguments != null) {
            savedInstanceState = arguments;
        }

        if (savedInstanceState != null) {
            albumName = savedInstanceState.getString("AlbumNameKey");
        }
        binding = ComLivUiFragmentGalleryListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * As a non-static inner class, it and its holders reach the fragment's viewModel directly.
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
        /**
         * Empty until the first update, so getItemCount is zero before data arrives.
         */
        private List<MediaItem> mediaItems = Collections.emptyList();

        private boolean multiSelectEnabled;

        /**
         * Items picked in multi-select mode; kept across rebinds and emptied only when the mode is
         * turned off. The view model is handed this same list object, so later toggles and the
         * clear are visible through it without another call.
         */
        private List<MediaItem> selectedItems = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull MediaViewHolder mediaViewHolder, int i) {
            mediaViewHolder.bind(mediaItems.get(i));
        }

        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new MediaViewHolder(
                    ComLivUiItemGalleryListBinding.inflate(
                            LayoutInflater.from(viewGroup.getContext()), viewGroup, false));
        }

        /**
         * Turning the mode off drops every pick; the full refresh then re-runs bind, whose
         * trailing block updates photo checkboxes.
         */
        void setMultiSelectEnabled(boolean enabled) {
            multiSelectEnabled = enabled;
            if (!enabled) {
                selectedItems.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mediaItems.size();
        }

        public void update(List<MediaItem> mediaItems) {
            this.mediaItems = mediaItems;
            notifyDataSetChanged();
        }

        private class MediaViewHolder extends RecyclerView.ViewHolder {
            private ComLivUiItemGalleryListBinding binding;

            private MediaItem media;

            /**
             * Set once per holder; the handler reads whichever item the holder was last bound to.
             */
            MediaViewHolder(ComLivUiItemGalleryListBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                binding.getRoot().setOnClickListener(view -> onItemClick(binding, view));
            }

            /**
             * In multi-select mode a tap toggles the item: an unselected photo is added and
             * checked, a second tap removes and unchecks it. Otherwise the tap reports a single
             * pick.
             */
            private void onItemClick(ComLivUiItemGalleryListBinding binding, View view) {
                // multi select enabled
                if (multiSelectEnabled) {
                    if (selectedItems.contains(media)) {
                        selectedItems.remove(media);
                        binding.checkBox.setChecked(false);
                    } else {
                        selectedItems.add(media);
                        binding.checkBox.setChecked(true);
                    }
                    viewModel.setMultiSelectMediaList(selectedItems);
                } else {
                    viewModel.selectMedia(media);
                }
            }

            void bind(MediaItem media) {
                // Image, label and tag icon are only refreshed when the row gets a different item;
                // a photo's checkbox always follows the current multi-select state and selection.
                if (this.media != media) {
                    this.media = media;

                    Glide.with(binding.imageView)
                            .load(media.getContentUri())
                            .into(binding.imageView);

                    // Photos get no duration label, and their checkbox shows only in multi-select
                    // mode.
                    if (media.getMediaType() == MediaItem.Type.PHOTO) {
                        binding.textView.setVisibility(View.GONE);
                        if (multiSelectEnabled) {
                            binding.checkBox.setVisibility(View.VISIBLE);
                        } else {
                            binding.checkBox.setVisibility(View.GONE);
                        }
                        binding.checkBox.setChecked(selectedItems.contains(media));
                    } else {
                        long duration = media.getDuration();
                        // A zero or negative duration hides the label.
                        if (duration > 0) {
                            binding.textView.setVisibility(View.VISIBLE);
                            // Minutes and seconds are taken within the hour and minute: 65000 ms
                            // gives 1 minute and 65 − 60 = 5 seconds, shown as 01:05.
                            String time = String.format(Locale.US, "%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(duration)
                                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                                    TimeUnit.MILLISECONDS.toSeconds(duration)
                                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
                            // From one hour up, hours are prefixed: 3725000 ms gives 1 hour, 62 −
                            // 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as 01:02:05.
                            if (TimeUnit.MILLISECONDS.toHours(duration) > 0) {
                                time = String.format(Locale.US, "%02d:%02d:%02d",
                                        TimeUnit.MILLISECONDS.toHours(duration),
                                        TimeUnit.MILLISECONDS.toMinutes(duration)
                                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                                        TimeUnit.MILLISECONDS.toSeconds(duration)
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
                            }
                            binding.textView.setText(time);
                        } else {
                            binding.textView.setVisibility(View.GONE);
                        }
                        binding.checkBox.setVisibility(View.GONE);
                    }

                    // The tag icon shows only when the item carries an audio tag entity.
                    if (media.getAudioTagEntity() == null) {
                        binding.audioTagImageView.setVisibility(View.GONE);
                    } else {
                        binding.audioTagImageView.setVisibility(View.VISIBLE);
                    }
                }
                if (media.getMediaType() == MediaItem.Type.PHOTO) {
                    binding.checkBox.setVisibility(multiSelectEnabled ? View.VISIBLE : View.GONE);
                    binding.checkBox.setChecked(selectedItems.contains(media));
                }
            }
        }
    }
}
