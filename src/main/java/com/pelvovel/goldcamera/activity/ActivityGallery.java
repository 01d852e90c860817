/*
 * Shows the photos and videos of one album, or the recent timeline, in a grid, and hands the
 * picked item to the ImageAlbumsUtils singleton for the rest of the app. The album comes from the
 * bucketName extra or, failing that, from the singleton's current bucket. With neither, the screen
 * switches to the timeline and stays on it. onResume reloads the list each time the screen
 * returns, so the grid reflects current storage. A tap copies the full list and the chosen item
 * into the singleton, then either opens the preview screen or just closes, depending on the
 * gallery-selector flag in AppState. Back and Up return to the albums screen only when the screen
 * was opened with canHandleBack.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityGallery extends AbstractAppPauseActivity{


    private GridView gridView;
    private List<ImageAlbumsUtils.GalleryPhoto> photos;
    private boolean canHandleBack;
    private String bucketName;
    private boolean showingRecent;

    private GalleryRecyclerAdapter adapter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only a screen opened from the albums list reopens it; otherwise back simply closes this
        // screen.
        if(canHandleBack) {
            startActivity(new Intent(this, ActivityAlbums.class));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_gallery);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bucketName = getIntent().getStringExtra("bucketName");
        getSupportActionBar().setTitle(bucketName);
        canHandleBack = getIntent().getBooleanExtra("canHandleBack", false);

        gridView = (GridView) findViewById(R.id.gridViewGallery);

        adapter = new GalleryRecyclerAdapter(getApplicationContext());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> onGridItemClick(parent, view, position, id));
    }

    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onResume has set bucketName before any tap, so it is not null here. The timeline is
        // stored as a null current bucket, which matches how onResume falls back to the timeline
        // when the bucket is null.
        if(bucketName.equalsIgnoreCase("recent")){
            ImageAlbumsUtils.getInstance().setCurrentBucketName(null);
        }else{
            ImageAlbumsUtils.getInstance().setCurrentBucketName(bucketName);
        }
        // Clearing and refilling keeps the singleton's list object but replaces its contents with
        // this grid's items, so positions match. For example, tapping the third cell makes
        // photos.get(2) the current image.
        ImageAlbumsUtils.getInstance().getListImages().clear();
        ImageAlbumsUtils.getInstance().getListImages().addAll(photos);
        ImageAlbumsUtils.getInstance().setCurrentImageUri(photos.get(position));



        // When the gallery selector is off, closing this screen is the whole action, and the
        // chosen image stays recorded in the singleton.
        if(GoldCamera.getInstance().getAppState().isShowGallerySelector()){
            Intent intentPreview = new Intent(ActivityGallery.this, ActivityGalleryPreview.class);
            startActivity(intentPreview);
        }else{
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home ){
            if(canHandleBack) {
                startActivity(new Intent(this, ActivityAlbums.class));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(bucketName == null){
            bucketName = ImageAlbumsUtils.getInstance().getCurrentBucketName();
        }

        // showingRecent makes the timeline sticky: once it is chosen, later resumes keep loading
        // the timeline even though bucketName is now "Recent".
        if (bucketName != null && !showingRecent) {
            photos = ImageAlbumsUtils.getInstance().getPhotoImagesForBucket(bucketName);
        } else {
            bucketName = "Recent";
            showingRecent = true;
            photos = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
        }

        adapter.update(photos);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are reapplied on each focus gain, so the system bars are hidden again when the
        // window returns to the front.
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

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        protected ImageView imageViewAlbumPreview;
        protected TextView textViewAlbumName;
        protected TextView textViewAlbumCount;

        public ImageViewHolder(View itemView) {
            super(itemView);

            imageViewAlbumPreview = itemView.findViewById(R.id.imageViewAlbumPreview);
            textViewAlbumName = itemView.findViewById(R.id.textViewAlbumName);
            textViewAlbumCount = itemView.findViewById(R.id.textViewAlbumCount);

            // The album item layout is reused for media cells, so the count view is hidden and the
            // name view shows video durations.
            textViewAlbumCount.setVisibility(View.GONE);
        }
    }

    public class GalleryRecyclerAdapter extends BaseAdapter {

        private List<ImageAlbumsUtils.GalleryPhoto> photos;
        private Context context;
        private LayoutInflater inflater;

        public GalleryRecyclerAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            photos = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            View itemView = convertView;
            ImageViewHolder holder;
            //Inflate and tag a new holder, or reuse the one on the recycled view
            if(itemView == null){
                itemView = inflater.inflate(R.layout.item_album,viewGroup,false);
                holder = new ImageViewHolder(itemView);
                itemView.setTag(holder);
            }else{
                holder = (ImageViewHolder) itemView.getTag();
            }

            // Photos get a blank caption, so a recycled cell never keeps the duration of a
            // previous video.
            if(photos.get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO){
                holder.textViewAlbumName.setText(" ");
            }else{
                // The duration in milliseconds is split into minutes and seconds within the hour,
                // so 65,000 gives 01:05. From one hour up the hour is shown too, so 3,725,000
                // gives 01:02:05.
                long millis = photos.get(position).getDuration();
                String hms = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                        TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                if(TimeUnit.MILLISECONDS.toHours(millis)>0){
                    hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                }

                holder.textViewAlbumName.setText(hms);
            }
            // A failed load shows the error drawable in place of the thumbnail.
            Glide.with(ActivityGallery.this).asBitmap().load(Uri.parse(photos.get(position).getUri())).
                    placeholder(R.drawable.ic_loading).error(R.drawable.ic_error).
                    into(holder.imageViewAlbumPreview);

            return itemView;
        }


        public void update(List<ImageAlbumsUtils.GalleryPhoto> photos) {
            // The given list is kept by reference rather than copied, so the grid reads the same
            // list the activity holds.
            this.photos = photos;
            notifyDataSetChanged();
        }
    }
}
