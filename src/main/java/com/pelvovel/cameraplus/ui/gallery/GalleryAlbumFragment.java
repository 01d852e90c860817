/*
 * Shows albums in a three-column grid where the first cell spans the whole row and uses a wide
 * two-thumbnail layout. The album list comes from a GalleryAlbumViewModel scoped to the hosting
 * activity, and each change is pushed into the adapter, which redraws every row. Tapping a cell
 * writes that album back into the same model as the selection, so other observers of that model
 * see the choice. The binding is created in onCreateView, which runs before onActivityCreated uses
 * it.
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
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentAlbumBinding;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiItemAlbumBinding;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiItemAlbumWideBinding;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GalleryAlbumFragment extends Fragment {

    private GalleryAlbumViewModel albumViewModel;
    /**
     * Set in onCreateView; onActivityCreated depends on it already being inflated.
     */
    private ComLivUiFragmentAlbumBinding binding;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AlbumAdapter adapter = new AlbumAdapter();
        binding.recyclerView.setAdapter(adapter);

        // Three spans per row; with the lookup below, position 0 takes all three and every other
        // position takes one, so seven albums give rows of 1, 3 and 3.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 3 : 1;
            }
        });
        binding.recyclerView.setLayoutManager(layoutManager);

        // Scoped to the activity, so this instance and its selection are shared with anything else
        // in that activity that requests the same class.
        albumViewModel = new ViewModelProvider(requireActivity())
                .get(GalleryAlbumViewModel.class);
        // Observing through the view lifecycle owner stops delivery once the view is destroyed, so
        // updates do not reach a binding that is gone.
        albumViewModel.getAlbums().observe(getViewLifecycleOwner(), adapter::update);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentAlbumBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.BaseAlbumViewHolder> {

        /**
         * Empty until the first LiveData value arrives, so getItemCount starts at 0.
         */
        private List<Album> albums = Collections.emptyList();


        @Override
        public void onBindViewHolder(@NonNull BaseAlbumViewHolder holder, int position) {
            holder.bind(albums.get(position));
        }

        @NonNull
        @Override
        public BaseAlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new WideAlbumViewHolder(ComLivUiItemAlbumWideBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false));
            }
            return new AlbumViewHolder(ComLivUiItemAlbumBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Using the position as the view type makes 0 unique to the first row, which
            // onCreateViewHolder turns into the wide holder; each other row gets its own type
            // number.
            return position;
        }

        /**
         * Keeps the caller's list reference and redraws every row, since no per-item difference is
         * computed.
         */
        public void update(List<Album> albums) {
            this.albums = albums;
            notifyDataSetChanged();
        }

        private class WideAlbumViewHolder extends BaseAlbumViewHolder {

            private ComLivUiItemAlbumWideBinding binding;
            private Album album;

            public WideAlbumViewHolder(ComLivUiItemAlbumWideBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                binding.getRoot().setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View view) {
                albumViewModel.selectAlbum(album);
            }

            @Override
            public void bind(Album album) {
                // Skips rebinding when the holder already shows this exact Album object; each
                // setMediaItems call builds new Album objects, so a fresh list always rebinds.
                if (this.album != album) {
                    this.album = album;
                    // Index 0 exists for albums built by GalleryAlbumViewModel.setMediaItems,
                    // because an album is only created when an item is being added to it.
                    Glide.with(binding.imageView1)
                            .load(album.getMediaItems().get(0).getContentUri())
                            .into(binding.imageView1);
                    // With a single item the second thumbnail is cleared, so a reused view does
                    // not keep an image from an earlier album.
                    if (album.getMediaItems().size() > 1) {
                        Glide.with(binding.imageView2)
                                .load(album.getMediaItems().get(1).getContentUri())
                                .into(binding.imageView2);
                    } else {
                        Glide.with(binding.imageView2).clear(binding.imageView2);
                    }

                    binding.nameTextView.setText(album.getAlbumName());
                    binding.countTextView.setText(String.format(Locale.US, "%d",
                            album.getMediaItems().size()));
                }
            }
        }

        private class AlbumViewHolder extends BaseAlbumViewHolder {

            private ComLivUiItemAlbumBinding binding;
            private Album album;

            public AlbumViewHolder(ComLivUiItemAlbumBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                binding.getRoot().setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View view) {
                albumViewModel.selectAlbum(album);
            }

            @Override
            public void bind(Album album) {
                if (this.album != album) {
                    this.album = album;
                    Glide.with(binding.imageView)
                            .load(album.getMediaItems().get(0).getContentUri())
                            .into(binding.imageView);
                    binding.nameTextView.setText(album.getAlbumName());
                    binding.countTextView.setText(String.format(Locale.US, "%d",
                            album.getMediaItems().size()));
                }
            }
        }

        /**
         * Common base, so the adapter binds either layout through one abstract call.
         */
        private abstract class BaseAlbumViewHolder extends RecyclerView.ViewHolder {

            public BaseAlbumViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            public abstract void bind(Album album);
        }
    }
}
