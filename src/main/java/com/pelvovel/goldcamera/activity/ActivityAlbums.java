/*
 * Shows the device's photo albums as a two-column grid of cards, each with a preview of the
 * album's last image, its name and its item count. Album data comes from the ImageAlbumsUtils
 * singleton once in onCreate and is handed to the adapter, which loads previews with Glide while
 * binding. Tapping a card opens the media grid for that album's bucket and closes this screen. A
 * background task can fill a thumbnail list per album and refresh the grid as each one arrives;
 * onDestroy cancels it if it is still running.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.components.ItemOffsetDecoration;
import com.pelvovel.goldcamera.gallery.MediaGridActivity;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityAlbums extends AbstractAppPauseActivity {

    //This should have list of available albums with a preview image
    List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
    RecyclerView recyclerView;
    AlbumsRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Albums");

        // The list is used as returned and shared with the adapter, so its order is the grid
        // order.
        albums = ImageAlbumsUtils.getInstance().getPhotoAlbumList();

        recyclerView = findViewById(R.id.recyclerViewAlbums);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(),2));
        // Converts 2dp into pixels for the current screen density, so 2dp becomes 6px on a density
        // of 3.0. The result is passed to the item decoration as its offset.
        int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new ItemOffsetDecoration(spacingInPixels));


        adapter = new AlbumsRecyclerAdapter(getApplicationContext(),albums);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling with interruption stops the thumbnail loop at its next isCancelled check, so
        // it does not keep decoding bitmaps for a destroyed screen.
        if (adapter != null && adapter.getThumbLoaderAsync() != null && adapter.getThumbLoaderAsync().getStatus() == AsyncTask.Status.RUNNING) {
            adapter.getThumbLoaderAsync().cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home ){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // The flags are reapplied each time the window regains focus, so the status and navigation
        // bars are hidden again when focus returns from another window.
        if(hasFocus) {

            View decorView = getWindow().getDecorView();
            int immersiveFlags =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(immersiveFlags);
        }
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        protected ImageView imageViewAlbumPreview;
        protected TextView textViewAlbumName;
        protected TextView textViewAlbumCount;
        protected CardView cardView;


        public IAlbumHolderClick mListener;
        public AlbumViewHolder(View itemView,IAlbumHolderClick listener) {
            super(itemView);

            mListener = listener;
            imageViewAlbumPreview = itemView.findViewById(R.id.imageViewAlbumPreview);
            textViewAlbumName = itemView.findViewById(R.id.textViewAlbumName);
            textViewAlbumCount = itemView.findViewById(R.id.textViewAlbumCount);

            cardView = itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports this holder's adapter position to the listener set up in onCreateViewHolder.
            mListener.onAlbumClick(getPosition());
        }
    }

    public interface IAlbumHolderClick{
        void onAlbumClick(int position);
    }

    public class AlbumsRecyclerAdapter extends RecyclerView.Adapter<AlbumViewHolder>{

        private List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
        private List<Bitmap> thumbs;

        private ThumbLoaderTask thumbLoaderAsync;

        public AlbumsRecyclerAdapter(Context context,List<ImageAlbumsUtils.GalleryPhotoAlbum> albums) {
            this.albums = albums;
            thumbs = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            // A null album list yields an empty grid instead of a crash.
            return albums != null ? albums.size() : 0;
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {


            // Glide shows the loading drawable until the album's last image has been decoded into
            // the preview.
            Glide.with(ActivityAlbums.this).asBitmap().
                    placeholder(R.drawable.ic_loading).
                    load(Uri.parse(albums.get(position).getLastImageUri())).
                    into(holder.imageViewAlbumPreview);

            holder.textViewAlbumName.setText(albums.get(position).getBucketName());
            // The count is wrapped in parentheses, so an album of 12 items shows as (12).
            holder.textViewAlbumCount.setText(String.format("(%d)",albums.get(position).getTotalCount()));


        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album,parent,false);
            return new AlbumViewHolder(itemView, new IAlbumHolderClick() {
                @Override
                public void onAlbumClick(int position) {
                    //Open the media grid for the chosen album

                    Intent mediaGrid = new Intent(ActivityAlbums.this, MediaGridActivity.class);
                    // The bucket name tells the media grid which album to show, and canHandleBack
                    // set to true marks that it was opened from this screen.
                    mediaGrid.putExtra("bucketName",albums.get(position).getBucketName());
                    mediaGrid.putExtra("canHandleBack", true);
                    startActivity(mediaGrid);
                    // Finishing removes the album list from the back stack, so it is not left
                    // beneath the grid.
                    finish();
                }
            });
        }

        public void startThumbLoader() {
            // An AsyncTask can be executed only once, so the task is created and started on the
            // first call alone. Later calls do nothing, even after the task has finished.
            if (thumbLoaderAsync == null) {//can't reuse AsyncTask...
                thumbLoaderAsync = new ThumbLoaderTask(albums, thumbs,this);
                thumbLoaderAsync.execute();
            }
        }

        public ThumbLoaderTask getThumbLoaderAsync() {
            return thumbLoaderAsync;
        }

        private class ThumbLoaderTask extends AsyncTask<Void, Void, Void> {

            private List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
            private List<Bitmap> thumbs;
            private AlbumsRecyclerAdapter adapter;

            ThumbLoaderTask(List<ImageAlbumsUtils.GalleryPhotoAlbum> albums, List<Bitmap> thumbs, AlbumsRecyclerAdapter adapter) {
                this.albums = albums;
                this.thumbs = thumbs;
                this.adapter = adapter;
            }
            @Override
            protected Void doInBackground(Void... arg0) {

                // Runs off the main thread, adding one thumbnail per album in album order and
                // reporting progress after each one so the grid can refresh.
                for(ImageAlbumsUtils.GalleryPhotoAlbum galleryPhotoAlbum : albums){

                    // Checked before each album, so a cancel from onDestroy ends the loop before
                    // the next decode.
                    if (isCancelled())
                        break;

                    Bitmap thumb = ImageAlbumsUtils.getInstance().getImageThumbsForUri(galleryPhotoAlbum.getLastImageUri());

                    thumbs.add(thumb);
                    publishProgress();
                }

                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);

                // Runs on the main thread after each publishProgress and rebinds every visible
                // card.
                adapter.notifyDataSetChanged();
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }
    }
}
