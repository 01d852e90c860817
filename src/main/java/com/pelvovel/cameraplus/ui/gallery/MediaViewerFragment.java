/*
 * Shows the gallery's media items in a swipable pager, one zoomable page per item, wired to an
 * activity-scoped MediaViewerViewModel. The view model's item list and scroll flag drive the
 * pager, and page changes flow back through setSelectedIndex. Each page holder loads its item
 * through Glide and reports the decoded orientation to the view model as a MediaItemInfo. It shows
 * the image only if the holder still shows that item. The fragment also gives the view model a
 * BitmapSource that snapshots the selected page's image view, and it relies on onCreateView
 * creating the binding before onActivityCreated uses it.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentMediaViewerBinding;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiGalleryMediaItemBinding;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class MediaViewerFragment extends Fragment {
    private MediaViewerViewModel viewModel;
    private ComLivUiFragmentMediaViewerBinding binding;

    /**
     * Runs on every list emission; after the data is swapped it moves the pager to the view
     * model's stored index, so a start index given to setMediaItems takes effect once the list
     * arrives.
     */
    private void applyMediaItems(MediaPagerAdapter mediaPagerAdapter, List<MediaItem> mediaItems) {
        mediaPagerAdapter.setItems(mediaItems);
        binding.mediaViewPager.setCurrentItem(viewModel.getSelectedIndex(), true);
    }

    private void applyScrollable(Boolean scrollable) {
        binding.mediaViewPager.setSwipable(scrollable);
    }

    /**
     * Copies the drawing cache of the selected page's image view into a new bitmap, so the result
     * stays valid after the cache is disabled again. Returns null when the adapter has no view
     * holder for that index, for example before the page has been created.
     */
    private Bitmap captureBitmap(MediaPagerAdapter mediaPagerAdapter) {
        MediaPagerAdapter.PageViewHolder pageViewHolder = mediaPagerAdapter.getViewHolder(
                viewModel.getSelectedIndex());
        Bitmap bitmap = null;
        if (pageViewHolder != null) {
            pageViewHolder.binding.mediaImageView.setDrawingCacheEnabled(true);
            pageViewHolder.binding.mediaImageView.buildDrawingCache(true);
            bitmap = Bitmap.createBitmap(pageViewHolder.binding.mediaImageView.getDrawingCache(true));
            //对应view的执行bitmap创建，设置为false，避免创建缓存的bitmap
            pageViewHolder.binding.mediaImageView.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is local and is captured by the observers and by the bitmap source lambda,
        // so all of them act on the same pages.
        MediaPagerAdapter mediaPagerAdapter = new MediaPagerAdapter();
        // Keeps one page alive on each side, so the neighbouring pages start loading before the
        // user swipes to them.
        binding.mediaViewPager.setOffscreenPageLimit(1);
        binding.mediaViewPager.setAdapter(mediaPagerAdapter);


        // monitor media items and capturing of bmp
        viewModel = new ViewModelProvider(requireActivity()).get(MediaViewerViewModel.class);

        // The view model is scoped to the activity, so items and listeners set by other screens of
        // that activity reach this fragment; the observers use the view lifecycle, so they stop
        // when the view is destroyed.
        viewModel.getMediaItems().observe(getViewLifecycleOwner(), mediaItems -> applyMediaItems(mediaPagerAdapter, mediaItems));
        viewModel.isScrollable().observe(getViewLifecycleOwner(), scrollable -> applyScrollable(scrollable));

        binding.mediaViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {

            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Feeds each swipe back to the view model, which updates the selected item and
                // re-posts its cached MediaItemInfo.
                viewModel.setSelectedIndex(position);
            }
        });
        // Registered last, so the view model can snapshot whichever page is current when
        // getBitmapInView is called.
        viewModel.setBitmapSource(() -> captureBitmap(mediaPagerAdapter));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        binding = ComLivUiFragmentMediaViewerBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    private class MediaPagerAdapter extends RecyclePagerAdapter<MediaPagerAdapter.PageViewHolder> {
        /**
         * Starts empty, so getCount is 0 until the first list arrives; later lists replace this
         * reference and are not copied.
         */
        private List<MediaItem> items = Collections.emptyList();

        private void setItems(List<MediaItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull final MediaPagerAdapter.PageViewHolder pageViewHolder, final int position) {
            // The pager supplies the position and keeps it below getCount, which reads this same
            // list.
            pageViewHolder.bind(items.get(position));
        }

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull final ViewGroup container) {
            ComLivUiGalleryMediaItemBinding binding = ComLivUiGalleryMediaItemBinding.inflate(LayoutInflater.from(container.getContext()), container, false);
            return new PageViewHolder(binding);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        private class PageViewHolder extends RecyclePagerAdapter.ViewHolder {
            private ComLivUiGalleryMediaItemBinding binding;
            private MediaItem mediaItem;
            /**
             * Holds the pending Glide load for the bound item, so a rebind can clear it and stop a
             * stale result.
             */
            private FutureTarget<?> loadTarget;

            private PageViewHolder(@NonNull final ComLivUiGalleryMediaItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                binding.playButton.setOnClickListener(this::onPlayClicked);
            }

            private void bind(MediaItem item) {
                // Compares by identity, so rebinding the same object after notifyDataSetChanged
                // keeps the loaded image and zoom instead of reloading.
                if (mediaItem != item) {
                    mediaItem = item;

                    // Blanks the view and clears the previous request first, so the old item's
                    // picture never shows under the new one.
                    binding.mediaImageView.setImageBitmap(null);
                    if (loadTarget != null) {
                        Glide.with(binding.mediaImageView).clear(loadTarget);
                    }
                    binding.mediaImageView.setZoom(1.0f);
                    // Only photos can zoom, up to 3x; videos and GIFs stay at their fitted size.
                    binding.mediaImageView.setMaxZoom(item.getMediaType() == MediaItem.Type.PHOTO ? 3.0f : 1.0f);
                    if (item.getMediaType() == MediaItem.Type.PHOTO) {
                        binding.playButton.setVisibility(View.GONE);
                    } else {
                        // The play button shows only for videos, whose playback goes through
                        // onPlayClicked.
                        if (item.getMediaType() == MediaItem.Type.GIF) {
                            binding.playButton.setVisibility(View.GONE);
                        } else {
                            binding.playButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // The content URI wins when both exist; the file URI is the fallback.
                    Uri path = item.getContentUri() != null ? item.getContentUri() : item.getFileUri();
                    // GIFs load as animated GifDrawables, and every other type loads as a single
                    // Bitmap.
                    RequestBuilder<?> builder = (item.getMediaType() == MediaItem.Type.GIF ? Glide.with(binding.mediaImageView).asGif().load(path)
                            : Glide.with(binding.mediaImageView).asBitmap().load(path));
                    RequestListener requestListener;
                    if (item.getMediaType() == MediaItem.Type.GIF) {
                        requestListener = new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                Timber.e("Gallery load failed %d", item.getId());
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                // A ratio above 1 means wider than tall: 1920x1080 gives about
                                // 1.78 and sets true, while 1080x1440 gives 0.75 and a square
                                // gives 1, and both of those set false.
                                if (new Rational(resource.getIntrinsicWidth(), resource.getIntrinsicHeight()).floatValue() > 1) {
                                    viewModel.setMediaItemInfo(new MediaItemInfo(item, true));
                                } else {
                                    viewModel.setMediaItemInfo(new MediaItemInfo(item, false));
                                }
                                // The update is posted to the view's queue and guarded by the
                                // identity check, so a late result for an item this holder no
                                // longer shows is dropped.
                                binding.mediaImageView.post(() -> {
                                    if (mediaItem == item) {
                                        showGif(resource);
                                    }
                                });
                                // Returning false lets Glide go on to deliver the resource to the
                                // target as usual.
                                return false;
                            }

                            private void showGif(GifDrawable resource) {
                                binding.mediaImageView.setImageDrawable(resource);
                                // The animation starts only when it is started explicitly after
                                // the drawable is attached.
                                resource.start();
                            }
                        };
                    } else {
                        requestListener = new RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Applies the same orientation rule as for GIFs, using the
                                // bitmap's pixel size.
                                if (new Rational(resource.getWidth(), resource.getHeight()).floatValue() > 1) {
                                    viewModel.setMediaItemInfo(new MediaItemInfo(item, true));
                                } else {
                                    viewModel.setMediaItemInfo(new MediaItemInfo(item, false));
                                }
                                binding.mediaImageView.post(() -> {
                                    if (mediaItem == item) {
                                        showBitmap(resource);
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // A failure is only logged: the view stays blank and no
                                // MediaItemInfo is reported for this item.
                                Timber.e("Gallery load failed %d", item.getId());
                                return false;
                            }

                            private void showBitmap(Bitmap resource) {
                                binding.mediaImageView.setImageBitmap(resource);
                            }
                        };
                    }
                    // submit loads within bounds of 1080 by 1440 without binding to the view; the
                    // listener handles display, and the returned target is stored so a later bind
                    // can clear it.
                    loadTarget = builder.listener(requestListener).submit(1080, 1440);
                }
            }

            /**
             * Forwards the item currently bound to this page; nothing happens when no listener has
             * been set.
             */
            private void onPlayClicked(View view) {
                Listener<MediaItem> listener = viewModel.getPlayButtonListener();
                if (listener != null) {
                    listener.onUpdate(mediaItem);
                }
            }
        }
    }
}
