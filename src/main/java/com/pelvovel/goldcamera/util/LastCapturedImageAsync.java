/*
 * Loads a preview bitmap of the newest image or video in the device's external media store on a
 * background thread, then shows it in an ImageView. The constructor reads the view's measured size
 * up front. doInBackground queries the store newest first and walks the rows until one yields a
 * bitmap, deleting any leftover temporary watermarked images it passes. onPostExecute then shows
 * the bitmap with an opening animation, or clears the view to transparent when nothing was found.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.root.R;

public class LastCapturedImageAsync extends AsyncTask<Void, Void, Bitmap> {
    private Context context;
    private ImageView imageView;
    private int width, height;

    public LastCapturedImageAsync(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;

        // The size is read here on the calling thread, before the task runs, and later sizes
        // Glide's decode; both values are zero if the view has not been measured yet.
        width = imageView.getMeasuredWidth();
        height = imageView.getMeasuredHeight();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        // Of these columns, the loop reads only _id, media_type and the description.
        final String[] PROJECTION = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.TITLE,
                MediaStore.Images.ImageColumns.DESCRIPTION
        };
        Uri baseUri = MediaStore.Files.getContentUri("external");

        Bitmap lastBitmap = null;
        Cursor cursor = null;

        try {
            // Without a context there is no resolver to query, so the task yields null and
            // onPostExecute shows the transparent placeholder.
            if (context == null) return null;

            // Only images and videos, newest first
            final String MEDIA_TYPE_CONDITION = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

            cursor = context.getContentResolver().query(
                    baseUri,
                    PROJECTION, MEDIA_TYPE_CONDITION, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");

            if (cursor != null && cursor.getCount() > 0) {
                // The loop stops at the first row that produces a bitmap. A null video thumbnail
                // or a deleted temporary image moves it on to the next older row.
                while (lastBitmap == null && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow("media_type"));


                    if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        // The files-table _id is reused as the row id under the images collection
                        // to build that image's content URI.
                        Uri imageUri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);

                        // Leftover temporary watermarked images are deleted and skipped
                        final String EXTRA_LAST_CAPTURE_DESC = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DESCRIPTION));
                        if (EXTRA_LAST_CAPTURE_DESC != null && EXTRA_LAST_CAPTURE_DESC.equals("Temporary watermarked image")) {
                            // Deleting removes the row from the media store so later runs no
                            // longer meet it; continue skips the decode while lastBitmap is still
                            // null.
                            context.getContentResolver().delete(imageUri, null, null);
                            continue;
                        }

                        // get() blocks until decoding finishes, which is allowed because
                        // doInBackground runs off the main thread.
                        lastBitmap = Glide.with(context).asBitmap().load(imageUri).into(width,height).get();
                    }else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        Uri videoUri = Uri.withAppendedPath(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,"" + id);
                        // The thumbnail call takes a file path, so the content URI is resolved to
                        // a path first.
                        String path = FileUtils.getPath(context, videoUri);
                        lastBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the cursor whether the loop finished, returned early or
            // threw.
            if (cursor != null) cursor.close();
        }
        return lastBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // This runs on the main thread, so the view can be changed here.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_open);
            imageView.setAnimation(loadAnimation);
            loadAnimation.start();

        } else {
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            imageView.setImageDrawable(colorDrawable);
        }

    }
}
