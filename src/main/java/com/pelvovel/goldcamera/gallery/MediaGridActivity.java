/*
 * Shows the media of one album, or the whole timeline when no bucket name is known, as a
 * three-column grid, and lets the user pick photos and record an audio tag for them. Media and
 * their audio-tag flags are loaded on a single background thread and posted back to the UI thread
 * into the adapter. Tapping an item outside selection mode stores it as the current image in the
 * shared ImageAlbumsUtils instance and finishes. In selection mode, the record button puts the
 * selected MediaItem objects into the activity-scoped MediaGridRecordViewModel and shows
 * MediaGridRecordFragment, whose callback is wired in onAttachFragment. removeRecordFragment is
 * the one path that closes that fragment and resets selection and button state.
 */
package com.pelvovel.goldcamera.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.activity.ActivityAlbums;
import com.pelvovel.goldcamera.audiotag.AudioTagController;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MediaGridActivity extends AbstractAppPauseActivity {
    /**
     * Tag used both to add the record fragment and to find it again when back or cancel is
     * pressed.
     */
    private static final String TAG_MEDIAGRID_RECORD_FRAGMENT = "MediaGridRecordFragment";
    private Executor executor;
    /**
     * Written by loadMedia on the background thread and later copied into the shared image list by
     * selectPhoto.
     */
    private List<ImageAlbumsUtils.GalleryPhoto> galleryPhotos;
    /**
     * Set while the record fragment is shown, so a second tap on the record button cannot add
     * another one; removeRecordFragment clears it.
     */
    private boolean returningFromRecord;

    private MediaItemAdapter adapter;
    private ImageButton backButton;
    private String bucketName;
    private ImageButton recordAudioTagButton;
    /**
     * Taken from the "canHandleBack" intent extra; when true, leaving the grid also opens the
     * album list.
     */
    private boolean canHandleBack;
    private AudioTagController audioTagController;
    private Button selectButton;
    private View recordContainer;

    /**
     * Back first closes an open record fragment and keeps the grid on screen; only when none is
     * shown does it leave, optionally starting ActivityAlbums before finishing.
     */
    private void handleBack() {
        Fragment mrf = getSupportFragmentManager().findFragmentByTag(TAG_MEDIAGRID_RECORD_FRAGMENT);
        if (mrf != null) {
            removeRecordFragment(mrf);
        } else {
            if (canHandleBack) {
                startActivity(new Intent(this, ActivityAlbums.class));
            }

            finish();
        }
    }

    /**
     * Runs on the executor thread, because reading the gallery and asking the controller for each
     * photo's audio tag may be slow. An item is flagged as tagged when getAudioTag returns
     * non-null.
     */
    private void loadMedia() {
        if (bucketName == null) {
            galleryPhotos = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
        } else {
            galleryPhotos = ImageAlbumsUtils.getInstance().getPhotoImagesForBucket(bucketName);
        }

        List<MediaItem> mediaItems = new ArrayList<>();

        for (ImageAlbumsUtils.GalleryPhoto galleryPhoto : galleryPhotos) {
            boolean audioTagAvailable = audioTagController.getAudioTag(galleryPhoto) != null;
            mediaItems.add(new MediaItem(galleryPhoto, audioTagAvailable));
        }

        // Adapter changes must happen on the UI thread, so the built list is posted there.
        runOnUiThread(() -> updateMediaItems(mediaItems));
    }

    private void onBackClicked(View view) {
        handleBack();
    }

    /**
     * With at least one item selected, this opens the record fragment for those items; with none,
     * it just leaves selection mode.
     */
    private void onRecordAudioTagClicked(View view) {
        if (returningFromRecord) {
            return;
        }

        if (adapter.getSelectedItems().size() > 0) {
            returningFromRecord = true;

            // The view model is scoped to this activity so the fragment can read the same list.
            // getSelectedItems builds a new list, but it holds the same MediaItem objects the grid
            // uses.
            MediaGridRecordViewModel mediaGridRecordViewModel = ViewModelProviders.of(this).get(MediaGridRecordViewModel.class);
            mediaGridRecordViewModel.setMediaItems(adapter.getSelectedItems());

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container_mediagrid_record, new MediaGridRecordFragment(), TAG_MEDIAGRID_RECORD_FRAGMENT)
                    .commit();

            recordContainer.setVisibility(View.VISIBLE);
            // The back button is hidden while recording UI is up; removeRecordFragment shows it
            // again.
            backButton.setVisibility(View.GONE);
        } else {
            resetSelectionMode();
        }
    }

    /**
     * Called through the fragment's callback. The fragment is closed whether or not a file came
     * back, and the toast is shown only for a non-null file.
     */
    private void onRecordingSaved(Fragment record, File file) {
        removeRecordFragment(record);

        if (file != null) {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.all_audiotag_saved),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts as a toggle. In selection mode it means cancel: it closes an open record fragment,
     * which also clears the selection, or otherwise clears the selection itself. Outside selection
     * mode it enters it and shows the record button.
     */
    private void onSelectClicked(View view) {
        if (adapter.isSelectionMode()) {
            Fragment mrf = getSupportFragmentManager().findFragmentByTag(TAG_MEDIAGRID_RECORD_FRAGMENT);

            if (mrf != null) {
                removeRecordFragment(mrf);
            } else {
                adapter.clearSelection();
                resetSelectionMode();
            }
        } else {
            adapter.setSelectionMode(true);
            selectButton.setText(R.string.all_cancel);
            selectButton.setTextColor(getResources().getColor(R.color.LightBlue));
            recordAudioTagButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets every piece of state that onRecordAudioTagClicked and onSelectClicked set: the guard
     * flag, selected flags, selection mode, container visibility and the back button.
     */
    private void removeRecordFragment(Fragment record) {
        returningFromRecord = false;
        adapter.clearSelection();
        resetSelectionMode();
        recordContainer.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().remove(record).commit();
        backButton.setVisibility(View.VISIBLE);
    }

    private void resetSelectionMode() {
        adapter.setSelectionMode(false);
        selectButton.setText(R.string.checkin_select);
        selectButton.setTextColor(Color.WHITE);
        recordAudioTagButton.setVisibility(View.GONE);
    }

    /**
     * Hands the choice over through the ImageAlbumsUtils singleton and not through a result
     * intent. It stores the bucket (null for the timeline), replaces the shared image list with
     * this grid's full list, and stores the tapped item as current.
     */
    private void selectPhoto(MediaItem item) {
        if (bucketName == null) {
            ImageAlbumsUtils.getInstance().setCurrentBucketName(null);
        } else {
            ImageAlbumsUtils.getInstance().setCurrentBucketName(bucketName);
        }

        ImageAlbumsUtils.getInstance().getListImages().clear();
        ImageAlbumsUtils.getInstance().getListImages().addAll(galleryPhotos);
        ImageAlbumsUtils.getInstance().setCurrentImageUri(item.getPhoto());

        finish();
    }

    private void updateMediaItems(List<MediaItem> mediaItems) {
        adapter.update(mediaItems);
    }

    /**
     * The callback is attached here, when the fragment attaches, so it is set before the fragment
     * can report a file.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        if (fragment instanceof MediaGridRecordFragment) {
            MediaGridRecordFragment mediaGridRecordFragment = (MediaGridRecordFragment) fragment;
            mediaGridRecordFragment.setCallback(file -> onRecordingSaved(fragment, file));
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediagrid);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // An explicit bucket name in the intent wins. Otherwise the singleton's current bucket is
        // used, and null there means the timeline.
        if (getIntent().hasExtra("bucketName")) {
            bucketName = getIntent().getStringExtra("bucketName");
        }

        if (bucketName == null) {
            bucketName = ImageAlbumsUtils.getInstance().getCurrentBucketName();
        }

        canHandleBack = getIntent().getBooleanExtra("canHandleBack", false);
        // A single thread, so loads queued on it run one after another.
        executor = Executors.newSingleThreadExecutor();

        audioTagController = new AudioTagController(
                new AudioTagRecorder(),
                new AudioTagRepository(this),
                GoldCamera.getInstance().getVideoEncoder());

        recordContainer = findViewById(R.id.container_mediagrid_record);

        RecyclerView mediaGridView = findViewById(R.id.recyclerview_mediagrid_list);
        mediaGridView.setLayoutManager(new GridLayoutManager(MediaGridActivity.this, 3));
        // selectPhoto is the adapter's item callback and runs only for taps outside selection
        // mode.
        adapter = new MediaItemAdapter(this::selectPhoto);
        mediaGridView.setAdapter(adapter);

        backButton = findViewById(R.id.imagebutton_mediagrid_back);
        backButton.setOnClickListener(this::onBackClicked);

        recordAudioTagButton = findViewById(R.id.imagebutton_mediagrid_recordaudiotag);
        selectButton = findViewById(R.id.button_mediagrid_select);
        selectButton.setOnClickListener(this::onSelectClicked);

        // The grid starts empty and fills when loadMedia posts its results.
        executor.execute(this::loadMedia);
        recordAudioTagButton.setOnClickListener(this::onRecordAudioTagClicked);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are applied again each time the window regains focus, and the action bar is
        // hidden too if there is one.
        if (hasFocus) {
            // Hide nav bar + status bar
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Keeps its own copy of the item list, but the MediaItem objects are shared with the view
     * model. The selected flags therefore live in the items, not in the adapter.
     */
    private static class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaItemViewHolder> {
        /**
         * Replaced in place by update, so the list passed in is never kept.
         */
        private List<MediaItem> mediaItems = new ArrayList<>();
        private Callback<MediaItem> itemCallback;
        private boolean selectionMode;

        MediaItemAdapter(Callback<MediaItem> itemCallback) {
            this.itemCallback = itemCallback;
        }

        /**
         * Resets the flag on every item, including items that the record fragment may also be
         * showing, and then rebinds all rows.
         */
        public void clearSelection() {
            for (MediaItem mediaItem : mediaItems) {
                mediaItem.setSelected(false);
            }

            notifyDataSetChanged();
        }

        /**
         * Returns a new list of the currently flagged items in grid order; it is empty if none are
         * flagged.
         */
        public List<MediaItem> getSelectedItems() {
            List<MediaItem> selectedItems = new ArrayList<>();

            for (MediaItem mediaItem : mediaItems) {
                if (mediaItem.isSelected()) {
                    selectedItems.add(mediaItem);
                }
            }

            return selectedItems;
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        @Override
        public void onBindViewHolder(@NonNull MediaItemViewHolder mediaItemViewHolder, int position) {
            MediaItem mediaItem = mediaItems.get(position);
            mediaItemViewHolder.bind(mediaItem);
        }

        @NonNull
        @Override
        public MediaItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new MediaItemViewHolder(
                    LayoutInflater
                            .from(viewGroup.getContext())
                            .inflate(R.layout.item_mediagrid_media, viewGroup, false),
                    itemCallback);
        }

        /**
         * Rebinds every row, because bind decides checkbox visibility from this flag.
         */
        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mediaItems.size();
        }

        public void update(List<MediaItem> mediaItems) {
            this.mediaItems.clear();
            this.mediaItems.addAll(mediaItems);
            notifyDataSetChanged();
        }

        private class MediaItemViewHolder extends RecyclerView.ViewHolder {
            private MediaItem item;
            private ImageView imageView;
            private ImageView audioTagIcon;
            private CheckBox checkBox;
            private TextView durationText;

            MediaItemViewHolder(@NonNull View itemView, Callback<MediaItem> callback) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageview_item_media);
                audioTagIcon = itemView.findViewById(R.id.imageview_item_audiotag);
                checkBox = itemView.findViewById(R.id.checkbox_item_select);
                durationText = itemView.findViewById(R.id.textview_item_duration);
                itemView.setOnClickListener(view -> onItemClick(callback, view));
            }

            private void onItemClick(Callback<MediaItem> callback, View view) {
                // In selection mode a tap on a photo toggles selection instead of opening the item;
                // the checkbox is updated directly without a rebind.
                if (selectionMode) {
                    // Only photos can be selected; taps on videos do nothing in selection mode,
                    // and bind never shows their checkbox.
                    if (item.getPhoto().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                        item.setSelected(!item.isSelected());
                        checkBox.setChecked(item.isSelected());
                    }
                } else {
                    callback.onComplete(item);
                }
            }

            /**
             * Views are recycled, so every visibility and checked state is set on each bind rather
             * than left from a previous item.
             */
            void bind(MediaItem item) {
                this.item = item;
                Glide.with(imageView)
                        .load(Uri.parse(item.getPhoto().getUri()))
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_error)
                        .into(imageView);
                audioTagIcon.setVisibility(item.isAudioTagAvailable() ? View.VISIBLE : View.GONE);
                checkBox.setVisibility(selectionMode && item.getPhoto().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO ? View.VISIBLE : View.GONE);
                checkBox.setChecked(item.isSelected());

                // Videos show their duration from getDuration, treated as milliseconds.
                if (item.getPhoto().getMediaType() == ImageAlbumsUtils.MediaType.VIDEO) {
                    durationText.setVisibility(View.VISIBLE);
                    long duration = item.getPhoto().getDuration();

                    String durationStr;
                    // Hours appear only when non-zero. For example, 3,725,000 ms gives 1 h, 62 −
                    // 60 = 2 min and 3725 − 3720 = 5 s, shown as "01:02:05". For 125,000 ms the
                    // hours are 0, so it shows "02:05".
                    if (TimeUnit.MILLISECONDS.toHours(duration) > 0) {
                        durationStr = String.format(Locale.US, "%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(duration),
                                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
                    } else {
                        // Minutes are what is left after removing whole hours, so this branch
                        // shows at most 59 minutes.
                        durationStr = String.format(Locale.US, "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
                    }

                    durationText.setText(durationStr);
                } else {
                    durationText.setVisibility(View.GONE);
                }
            }
        }
    }
}
