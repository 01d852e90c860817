/*
 * Hosts the gallery browser and returns the user's pick to its caller as a result. It observes two
 * activity-scoped view models: a chosen album opens GalleryListActivity for that album, and a
 * chosen media item finishes with its id. When the album screen returns a pick, the result carries
 * both the album name and the media id. The window is kept full screen with hidden system bars.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.ui.R;

public class GalleryViewerActivity extends FragmentActivity {
    public static final String SCREEN_NAME = "GalleryViewer";

    private Album album;
    /**
     * Saved across recreation so a result arriving after a restart still reports the album.
     */
    private String albumName;

    private void onAlbumSelected(Album album) {
        if (album != null) {
            this.album = album;
            this.albumName = album.getAlbumName();
            Intent intent = new Intent(GalleryViewerActivity.this, GalleryListActivity.class);
            // Request code 0 matches the check in onActivityResult.
            intent.putExtra("AlbumNameKey", album.getAlbumName());
            startActivityForResult(intent, 0);
        }
    }

    private void onMediaSelected(MediaItem mediaItem) {
        if (mediaItem != null) {
            Intent intent = new Intent();
            // Direct picks return only the media id, with no album name.
            intent.putExtra("MediaIdKey", mediaItem.getId());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancellations and empty results leave this activity open.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent();
            intent.putExtra("AlbumNameKey", albumName);
            intent.putExtra("MediaIdKey",
                    data.getLongExtra("MediaIdKey", -1L));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            albumName = savedInstanceState.getString("AlbumNameKey");
        }

        setContentView(R.layout.com_pelvovel_ui_activity_gallery_viewer);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);

        GalleryAlbumViewModel albumViewModel = viewModelProvider.get(GalleryAlbumViewModel.class);
        albumViewModel.getSelectedAlbum().observe(this, this::onAlbumSelected);

        GalleryListViewModel listViewModel = viewModelProvider.get(GalleryListViewModel.class);
        listViewModel.getSelectedMedia().observe(this, this::onMediaSelected);

        // On recreation the fragment manager restores the existing fragment, so adding here would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainerView, new GalleryViewerFragment())
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AlbumNameKey", albumName);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain; sticky immersive mode hides the navigation and status bars
        // while letting a swipe show them briefly.
        if (hasFocus) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
    }
}
