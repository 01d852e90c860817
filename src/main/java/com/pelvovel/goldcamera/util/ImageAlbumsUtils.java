/*
 * Reads the device MediaStore to build gallery data: flat lists of photos and videos as
 * GalleryPhoto records, per-bucket album summaries as GalleryPhotoAlbum, and thumbnails for single
 * images. One instance is created by init with a Context and fetched through getInstance; it also
 * holds shared UI state (a photo list, a current bucket name and a current photo) that release
 * resets. The list builders run several synchronous ContentResolver queries, turn rows into
 * GalleryPhoto objects, delete photos tagged with WATERMARK_IMAGE_DESCRIPTION as a side effect,
 * and return the result sorted newest-modified first.
 */
package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class ImageAlbumsUtils {

    /**
     * Photos whose MediaStore description equals this text are left out of the lists and deleted
     * from the store whenever getGalleryTimelineImages or getPhotoImagesForBucket runs.
     */
    public static final String WATERMARK_IMAGE_DESCRIPTION = "Temporary watermarked image";

    /**
     * Set once by init; getInstance returns null until then.
     */
    private static ImageAlbumsUtils instance;

    /**
     * The Context given to init, used for every ContentResolver call and kept for the life of the
     * singleton.
     */
    private Context context;
    /**
     * Shared photo list exposed through getListImages and setListImages; the query methods build
     * and return their own lists and never fill this one.
     */
    private List<GalleryPhoto> listImages;
    public String currentBucketName;
    private GalleryPhoto currentImage;

    private ImageAlbumsUtils(Context context) {
        this.context = context;
        listImages = new ArrayList<>();
    }

    /**
     * Decodes a file scaled down toward reqWidth x reqHeight without loading the full image first.
     * The first decode only reads the size, and the larger of the two rounded-up ratios becomes
     * inSampleSize. Example: a 4000x3000 image with a 100x100 request gives width ratio 40 and
     * height ratio 30, so inSampleSize is 40. When both ratios are 1 or less, inSampleSize is left
     * unset and the image decodes at full size.
     */
    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int heightRatio = (int) Math.ceil(options.outHeight / (float) reqHeight);
        final int widthRatio = (int) Math.ceil(options.outWidth / (float) reqWidth);

        // If either of the calculated ratios is greater than 1,
        // a scaled down image will be returned by BitmapFactory#decodeFile
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Resolves the file-system path of a content URI by reading its DATA column; when the query
     * returns no cursor it falls back to the URI's own path component. Used to open EXIF data for
     * thumbnail rotation.
     */
    private String queryDataPath(Uri imageUri) {
        String dataPath = imageUri.getPath();
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String columnName = projection[0];
            int columnIndex = cursor.getColumnIndex(columnName);
            dataPath = cursor.getString(columnIndex);
            cursor.close();
        }

        return dataPath;
    }

    /**
     * Returns the content URI string of the newest image (by DATE_TAKEN, descending) in the named
     * bucket, built by appending its _ID to the external images URI, e.g. id 42 becomes that URI
     * plus "/42". Returns null when the bucket has no images or a query step throws, since the
     * exception is logged and swallowed.
     */
    private String getLastImageUriForBucket(String bucketName) {
        try {
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            // String.valueOf turns a null bucket name into the literal text "null" rather than a
            // null argument.
            String[] selectionArgs = new String[]{ String.valueOf(bucketName) };
            String[] projection = new String[]{
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.Media._ID
            };
            Cursor imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC"
            );
            int idColumn = imageCursor.getColumnIndexOrThrow(
                    MediaStore.Images.ImageColumns._ID);
            if (imageCursor != null && imageCursor.getCount() > 0) {
                imageCursor.moveToFirst();
                int id = imageCursor.getInt(idColumn);
                imageCursor.close();
                Uri lastUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                return lastUri.toString();
            } else if (imageCursor != null) {
                imageCursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Builds a small bitmap for a single image URI. It first reads the image's _ID and asks
     * MediaStore for its MINI_KIND thumbnail; if one exists, it is rotated to match the EXIF
     * orientation of the file found through queryDataPath. If no thumbnail exists, the DATA path
     * is decoded directly with decodeSampledBitmap at a 100x100 target. Failures are logged and
     * null is returned, including an EXIF read failure on the thumbnail path.
     */
    private Bitmap getThumbnailBitmap(Uri lastImageUri) {
        try {
            // Get the image id associated with this Uri
            String[] imageIDProjection = { MediaStore.Images.Media._ID };
            Cursor cursor = context.getContentResolver().query(lastImageUri,
                    imageIDProjection, null, null, null);

            // With no cursor for the URI, nothing is decoded and the method ends by returning
            // null.
            if (cursor != null) {
                long id;
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    cursor.moveToFirst();
                    id = cursor.getLong(columnIndex);
                } finally {
                    cursor.close();
                }

                // Get the thumbnail associated with this imageID
                Bitmap bitmapImage = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                        id, MediaStore.Images.Thumbnails.MINI_KIND, null);

                if (bitmapImage != null) {
                    String dataPath = queryDataPath(lastImageUri);
                    try {
                        ExifInterface exifInterface = new ExifInterface(dataPath);
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        Matrix matrix = new Matrix();
                        // EXIF orientations 6, 3 and 8 map to clockwise rotations of 90, 180 and
                        // 270 degrees; any other value, including the default 0 when the tag is
                        // absent, leaves the matrix as identity, so no rotation is applied.
                        if (orientation == 6) {
                            matrix.postRotate(90);
                        } else if (orientation == 3) {
                            matrix.postRotate(180);
                        } else if (orientation == 8) {
                            matrix.postRotate(270);
                        }

                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapImage, 0, 0,
                                bitmapImage.getWidth(), bitmapImage.getHeight(),
                                matrix, true);
                        return rotatedBitmap;
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                } else {
                    // Thumbnail is not available, we will get it from the real image
                    cursor = context.getContentResolver().query(lastImageUri,
                            new String[]{ MediaStore.Images.Media.DATA }, null, null, null);

                    if (cursor != null) {
                        cursor.moveToFirst();
                        String path = cursor.getString(0);
                        cursor.close();

                        return decodeSampledBitmap(path, 100, 100);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Counts the images plus videos whose bucket display name equals bucketName, using two queries
     * with no projection and reading only each cursor's row count. Example: 12 photos and 3 videos
     * in "Camera" give 15. If an exception is logged, whatever was counted before it is returned
     * (0 if the first query failed).
     */
    private int countImagesInBucket(String bucketName) {
        int imageCount = 0;
        try {
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] selectionArgs = new String[]{ String.valueOf(bucketName) };
            Cursor imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null
            );
            if (imageCursor != null && imageCursor.getCount() > 0) {
                imageCount += imageCursor.getCount();
            }

            if (imageCursor != null) {
                imageCursor.close();
            }

            imageCursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null
            );

            if (imageCursor != null && imageCursor.getCount() > 0) {
                imageCount += imageCursor.getCount();
            }

            if (imageCursor != null) {
                imageCursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return imageCount;
    }

    /**
     * Returns null if init has not been called yet.
     */
    public static ImageAlbumsUtils getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls, even with a different Context, keep
     * the first one.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new ImageAlbumsUtils(context);

    }

    /**
     * Resets the shared gallery state: empties the current photo list in place, so any caller
     * holding that list sees it emptied, and clears the current bucket and photo. Requires init to
     * have run first.
     */
    public static void release() {
        getInstance().getListImages().clear();
        getInstance().setCurrentBucketName(null);
        getInstance().setCurrentImageUri(null);
    }

    public String getCurrentBucketName() {
        return currentBucketName;
    }

    /**
     * Returns the GalleryPhoto stored by setCurrentImageUri, or null before it is set and after
     * release.
     */
    public GalleryPhoto getCurrentImageUri() {
        return currentImage;
    }

    /**
     * Resolves the photo's URI to a file path through FileUtils and opens EXIF data from that
     * file; as a side effect, the resolved path is stored on the photo as its real path. Returns
     * null when no path is found or opening fails, in which case the photo's real path is left
     * unchanged.
     */
    public ExifInterface getExifInterface(GalleryPhoto galleryPhoto) {
        ExifInterface exifInterface = null;
        try {
            String galleryPhotoPath = FileUtils.getRealPathFromUri(Uri.parse(galleryPhoto.getUri()), context);
            if (galleryPhotoPath != null) {
                exifInterface = new ExifInterface(galleryPhotoPath);
                galleryPhoto.setRealPath(galleryPhotoPath);
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return exifInterface;
    }

    /**
     * Kind of media a GalleryPhoto holds; the query methods here set only PHOTO and VIDEO.
     */
    public enum MediaType {
        VIDEO,
        PHOTO,
        AUDIO
    }

    /**
     * One gallery entry, photo or video, filled by the query methods from MediaStore columns. uri
     * is the content URI string, realPath the file path from the DATA column, and duration the
     * video length from the DURATION column (left 0 for photos). geoLocation is transient, so it
     * is not written when the object is serialized.
     */
    public static class GalleryPhoto implements Serializable {
        MediaType mediaType;
        boolean realDateAvailable;
        Date dateModified;
        /**
         * Defaults to the time the object was created, so an entry with no parsable DATE_TAKEN
         * still has a date; realDateAvailable stays false in that case.
         */
        Date dateTaken = new Date();
        String uri;
        String thumbUri;
        String description;
        String realPath;
        long duration;
        transient GeoLocation geoLocation = new GeoLocation();

        public Date getDateModified() {
            return dateModified;
        }

        public Date getDateTaken() {
            return dateTaken;
        }

        public String getDescription() {
            return description;
        }

        public long getDuration() {
            return duration;
        }

        public GeoLocation getGeoLocation() {
            return geoLocation;
        }

        public double getLatitude() {
            return geoLocation.getLatitude();
        }

        public double getLongitude() {
            return geoLocation.getLongitude();
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public String getRealPath() {
            return realPath;
        }

        public String getThumbUri() {
            return thumbUri;
        }

        public String getUri() {
            return uri;
        }

        public boolean isRealDateAvailable() {
            return realDateAvailable;
        }

        public void setDateModified(Date dateModified) {
            this.dateModified = dateModified;
        }

        /**
         * Any explicit date marks the real date as available; only the creation-time default
         * leaves the flag false.
         */
        public void setDateTaken(Date dateTaken) {
            this.dateTaken = dateTaken;
            realDateAvailable = true;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        /**
         * Latitude and longitude are kept inside geoLocation rather than as fields of this class.
         */
        public void setLatitude(double lat) {
            geoLocation.setLatitude(lat);
        }

        public void setLongitude(double lon) {
            geoLocation.setLongitude(lon);
        }

        public void setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        public void setRealPath(String realPath) {
            this.realPath = realPath;
        }

        public void setThumbUri(String thumbUri) {
            this.thumbUri = thumbUri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }

    /**
     * Builds the full timeline of photos and videos on external storage. Photos are read first
     * (with location), skipping and later deleting any tagged with WATERMARK_IMAGE_DESCRIPTION;
     * videos follow (with duration, no location). The DATE_TAKEN DESC order of the queries does
     * not survive, because the combined list is re-sorted by dateModified at the end. Each call
     * returns a new list.
     */
    public List<GalleryPhoto> getGalleryTimelineImages() {
        // This local list shadows the listImages field, so the result is independent of
        // getListImages.
        List<GalleryPhoto> listImages = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // Watermark URIs are collected here and deleted only after the image cursor is closed,
        // instead of while it is being read.
        List<Uri> watermarkImages = new ArrayList<>();
        String[] imageProjection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE
        };
        Cursor imageCursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection,
                null,
                null, //Selection args (none).
                MediaStore.Images.Media.DATE_TAKEN + " DESC"
        );
        // getColumnIndexOrThrow throws if _ID is missing; the other columns use getColumnIndex,
        // which yields -1 for an absent column.
        int idColumn = imageCursor.getColumnIndexOrThrow(
                MediaStore.Images.ImageColumns._ID);
        int descriptionColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.DESCRIPTION);
        int dateTakenColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.DATE_TAKEN);
        int dateModifiedColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.DATE_MODIFIED);
        int latitudeColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.LATITUDE);
        int longitudeColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.LONGITUDE);
        int dataColumn = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

        if (imageCursor != null && imageCursor.getCount() > 0) {
            // Rows are walked by absolute position from 0 to getCount()-1, i.e. newest DATE_TAKEN
            // first.
            for (int i = 0; i < imageCursor.getCount(); i++) {
                imageCursor.moveToPosition(i);
                int imageId = imageCursor.getInt(idColumn);
                String description = imageCursor.getString(descriptionColumn);
                String dateTakenString = imageCursor.getString(dateTakenColumn);
                String dateModifiedString = imageCursor.getString(dateModifiedColumn);
                double latitude = imageCursor.getDouble(latitudeColumn);
                double longitude = imageCursor.getDouble(longitudeColumn);
                Uri lastImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);
                if (description != null && description.equals(WATERMARK_IMAGE_DESCRIPTION)) {
                    watermarkImages.add(lastImageUri);
                } else {
                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                    galleryPhoto.setMediaType(MediaType.PHOTO);
                    if (dateTakenString != null) {
                        try {
                            // DATE_TAKEN holds milliseconds and is used as is; a non-numeric value
                            // is logged and the creation-time default date is kept.
                            Date dateTaken = new Date(Long.parseLong(dateTakenString));
                            galleryPhoto.setDateTaken(dateTaken);
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (dateModifiedString != null) {
                        try {
                            // DATE_MODIFIED holds seconds, so it is scaled by 1000 to
                            // milliseconds; e.g. 90 becomes 90,000 ms.
                            Date dateModified = new Date(Long.parseLong(dateModifiedString) * 1000);
                            galleryPhoto.setDateModified(dateModified);
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    // Entries with no usable DATE_MODIFIED fall back to dateTaken (possibly the
                    // creation-time default), so the final sort never meets a null date.
                    if (galleryPhoto.getDateModified() == null) {
                        galleryPhoto.setDateModified(galleryPhoto.getDateTaken());
                    }
                    galleryPhoto.setUri(lastImageUri.toString());
                    galleryPhoto.setDescription(description);
                    galleryPhoto.setLatitude(latitude);
                    galleryPhoto.setLongitude(longitude);
                    galleryPhoto.setRealPath(imageCursor.getString(dataColumn));
                    listImages.add(galleryPhoto);
                }
            }
        }

        if (imageCursor != null) {
            imageCursor.close();
        }

        // Removes each watermark row through the ContentResolver, so it also disappears from later
        // queries.
        for (Uri lastImageUri : watermarkImages) {
            contentResolver.delete(lastImageUri, null, null);
        }

        String[] videoProjection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DESCRIPTION,
                MediaStore.Video.Media.DATE_MODIFIED
        };

        Cursor videoCursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                null,
                null, //Selection args (none).
                MediaStore.Video.Media.DATE_TAKEN + " DESC"
        );

        // Column indexes are looked up only when the video cursor has rows, and the variables
        // first used for image columns are reused for the video columns.
        if (videoCursor != null && videoCursor.getCount() > 0) {
            idColumn = videoCursor.getColumnIndexOrThrow(
                    MediaStore.Video.VideoColumns._ID);
            descriptionColumn = videoCursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.DESCRIPTION);
            int durationColumn = videoCursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.DURATION);
            dateTakenColumn = videoCursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.DATE_TAKEN);
            dateModifiedColumn = videoCursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.DATE_MODIFIED);
            dataColumn = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            for (int j = 0; j < videoCursor.getCount(); j++) {
                videoCursor.moveToPosition(j);

                int imageId = videoCursor.getInt(idColumn);
                String description = videoCursor.getString(descriptionColumn);
                String dateTakenString = videoCursor.getString(dateTakenColumn);
                String dateModifiedString = videoCursor.getString(dateModifiedColumn);
                // DURATION is read as a long number of milliseconds.
                long duration = videoCursor.getLong(durationColumn);

                Uri lastImageUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + imageId);
                GalleryPhoto galleryPhoto = new GalleryPhoto();
                galleryPhoto.setMediaType(MediaType.VIDEO);
                galleryPhoto.setDuration(duration);
                if (dateTakenString != null) {
                    try {
                        Date dateTaken = new Date(Long.parseLong(dateTakenString));
                        galleryPhoto.setDateTaken(dateTaken);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (dateModifiedString != null) {
                    try {
                        Date dateModified = new Date(Long.parseLong(dateModifiedString) * 1000);
                        galleryPhoto.setDateModified(dateModified);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (galleryPhoto.getDateModified() == null) {
                    galleryPhoto.setDateModified(galleryPhoto.getDateTaken());
                }
                galleryPhoto.setUri(lastImageUri.toString());
                galleryPhoto.setDescription(description);
                galleryPhoto.setRealPath(videoCursor.getString(dataColumn));
                listImages.add(galleryPhoto);
            }
        }

        if (videoCursor != null) {
            videoCursor.close();
        }

        // Sorting ascending by dateModified and then reversing yields newest first; because the
        // sort is stable, entries with equal dates end up in the reverse of their query order.
        Collections.sort(listImages, (galleryPhoto, other) -> galleryPhoto.getDateModified().compareTo(other.getDateModified()));
        Collections.reverse(listImages);
        return listImages;
    }

    /**
     * Parses the string into a Uri and delegates to getThumbnailBitmap, which returns null when
     * the lookup or decode fails.
     */
    public Bitmap getImageThumbsForUri(String imgUri) {
        return getThumbnailBitmap(Uri.parse(imgUri));
    }

    /**
     * Returns the shared list itself, not a copy, so changes made by callers are seen by every
     * user of the singleton.
     */
    public List<GalleryPhoto> getListImages() {
        return listImages;
    }

    /**
     * Summary of one image bucket for the album view. As an inner (non-static) class, each
     * instance is tied to the ImageAlbumsUtils that creates it. dateTaken holds the raw DATE_TAKEN
     * string, data the DATA path of the row returned for the bucket, totalCount images plus videos
     * in the bucket, and lastImageUri the newest image's content URI.
     */
    public class GalleryPhotoAlbum {
        String bucketName;
        String dateTaken;
        String data;
        long bucketId;
        int totalCount;
        String lastImageUri;

        public long getBucketId() {
            return bucketId;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getData() {
            return data;
        }

        public String getDateTaken() {
            return dateTaken;
        }

        public String getLastImageUri() {
            return lastImageUri;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setBucketId(long bucketId) {
            this.bucketId = bucketId;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setDateTaken(String dateTaken) {
            this.dateTaken = dateTaken;
        }

        public void setLastImageUri(String lastImageUri) {
            this.lastImageUri = lastImageUri;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }

    /**
     * Lists one album per image bucket, ordered by each bucket's latest DATE_TAKEN. For every
     * named bucket it runs two more queries, countImagesInBucket for the image-plus-video total
     * and getLastImageUriForBucket for the cover URI, so the number of queries grows with the
     * number of buckets. Buckets with a null or empty display name are skipped, and videos only
     * add to totals of buckets that also hold images.
     */
    public List<GalleryPhotoAlbum> getPhotoAlbumList() {
        List<GalleryPhotoAlbum> listAlbums = new ArrayList<>();
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA
        };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The selection appends a GROUP BY so that one row per bucket is returned
        Cursor cursor = context.getContentResolver().query(images, projection, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
        if (cursor != null && cursor.moveToFirst()) {
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);//日期欄位
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            // The do-while needs a current row, which the moveToFirst check above guarantees, so
            // an empty result yields an empty list.
            do {
                String bucketName = cursor.getString(bucketColumn);
                String data = cursor.getString(dataColumn);
                // The bucket id is read with getInt and widened to long.
                long bucketId = cursor.getInt(bucketIdIndex);
                String dateTaken = cursor.getString(dateColumn);
                if (bucketName != null && bucketName.length() > 0) {
                    GalleryPhotoAlbum item = new GalleryPhotoAlbum();
                    item.setBucketId(bucketId);
                    item.setBucketName(bucketName);
                    item.setDateTaken(dateTaken);
                    item.setData(data);
                    // Counted by display name, so different buckets that share a name each report
                    // the combined count.
                    int totalCount = countImagesInBucket(bucketName);
                    item.setTotalCount(totalCount);
                    String lastImageUri = getLastImageUriForBucket(bucketName);
                    // lastImageUri stays null when the lookup finds no image or fails.
                    if (lastImageUri != null)
                        item.setLastImageUri(lastImageUri);
                    listAlbums.add(item);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return listAlbums;
    }

    /**
     * Returns the number of image buckets by running the same grouped query as getPhotoAlbumList
     * and taking its row count; 0 when the query returns nothing. Unlike that method, buckets with
     * a null or empty name are counted too.
     */
    public int getPhotoAlbumSize() {
        int size = 0;
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA
        };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The selection appends a GROUP BY so that one row per bucket is returned
        Cursor cursor = context.getContentResolver().query(images, projection, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
        if (cursor != null && cursor.moveToFirst()) {
            size = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();

        return size;
    }

    /**
     * Works like getGalleryTimelineImages but limited to one bucket display name for both photos
     * and videos: watermark-tagged photos are deleted, the rest are read with location, videos
     * with duration, and the combined list is returned newest dateModified first. It also returns
     * a fresh list and leaves the shared listImages field alone.
     */
    public List<GalleryPhoto> getPhotoImagesForBucket(String bucketName) {
        List<GalleryPhoto> listImages = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();

        List<Uri> watermarkImages = new ArrayList<>();
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[]{ String.valueOf(bucketName) };
        String[] imageProjection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE
        };
        Cursor imageCursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection,
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_TAKEN + " DESC"
        );
        int idColumn = imageCursor.getColumnIndexOrThrow(
                MediaStore.Images.ImageColumns._ID);
        int descriptionColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.DESCRIPTION);
        int dateTakenColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.DATE_TAKEN);
        int dateModifiedColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.DATE_MODIFIED);
        int latitudeColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.LATITUDE);
        int longitudeColumn = imageCursor.getColumnIndex(
                MediaStore.Images.ImageColumns.LONGITUDE);
        int dataColumn = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

        if (imageCursor != null && imageCursor.getCount() > 0) {
            for (int i = 0; i < imageCursor.getCount(); i++) {
                imageCursor.moveToPosition(i);
                int imageId = imageCursor.getInt(idColumn);
                String description = imageCursor.getString(descriptionColumn);
                String dateTakenString = imageCursor.getString(dateTakenColumn);
                String dateModifiedString = imageCursor.getString(dateModifiedColumn);
                double latitude = imageCursor.getDouble(latitudeColumn);
                double longitude = imageCursor.getDouble(longitudeColumn);
                Uri lastImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);
                if (description != null && description.equals(WATERMARK_IMAGE_DESCRIPTION)) {
                    watermarkImages.add(lastImageUri);
                } else {
                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                    galleryPhoto.setMediaType(MediaType.PHOTO);
                    if (dateTakenString != null) {
                        try {
                            Date dateTaken = new Date(Long.parseLong(dateTakenString));
                            galleryPhoto.setDateTaken(dateTaken);
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (dateModifiedString != null) {
                        try {
                            Date dateModified = new Date(Long.parseLong(dateModifiedString) * 1000);
                            galleryPhoto.setDateModified(dateModified);
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }

                    if (galleryPhoto.getDateModified() == null) {
                        galleryPhoto.setDateModified(galleryPhoto.getDateTaken());
                    }
                    galleryPhoto.setUri(lastImageUri.toString());
                    galleryPhoto.setDescription(description);
                    galleryPhoto.setLatitude(latitude);
                    galleryPhoto.setLongitude(longitude);
                    galleryPhoto.setRealPath(imageCursor.getString(dataColumn));
                    listImages.add(galleryPhoto);
                }
            }
        }

        if (imageCursor != null) {
            imageCursor.close();
        }

        for (Uri lastImageUri : watermarkImages) {
            contentResolver.delete(lastImageUri, null, null);
        }

        // The video query reuses the same selection text and argument, matching videos by bucket
        // display name.
        selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] videoProjection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DESCRIPTION,
                MediaStore.Video.Media.DATE_MODIFIED
        };

        Cursor videoCursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                selection,
                selectionArgs,
                MediaStore.Video.Media.DATE_TAKEN + " DESC"
        );
        idColumn = videoCursor.getColumnIndexOrThrow(
                MediaStore.Video.VideoColumns._ID);
        descriptionColumn = videoCursor.getColumnIndex(
                MediaStore.Video.VideoColumns.DESCRIPTION);
        int durationColumn = videoCursor.getColumnIndex(
                MediaStore.Video.VideoColumns.DURATION);
        dateTakenColumn = videoCursor.getColumnIndex(
                MediaStore.Video.VideoColumns.DATE_TAKEN);
        dateModifiedColumn = videoCursor.getColumnIndex(
                MediaStore.Video.VideoColumns.DATE_MODIFIED);
        dataColumn = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
        if (videoCursor != null && videoCursor.getCount() > 0) {
            for (int j = 0; j < videoCursor.getCount(); j++) {
                videoCursor.moveToPosition(j);

                int imageId = videoCursor.getInt(idColumn);
                String description = videoCursor.getString(descriptionColumn);
                String dateTakenString = videoCursor.getString(dateTakenColumn);
                String dateModifiedString = videoCursor.getString(dateModifiedColumn);
                long duration = videoCursor.getLong(durationColumn);

                Uri lastImageUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + imageId);
                GalleryPhoto galleryPhoto = new GalleryPhoto();
                galleryPhoto.setMediaType(MediaType.VIDEO);
                galleryPhoto.setDuration(duration);
                if (dateTakenString != null) {
                    try {
                        Date dateTaken = new Date(Long.parseLong(dateTakenString));
                        galleryPhoto.setDateTaken(dateTaken);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (dateModifiedString != null) {
                    try {
                        Date dateModified = new Date(Long.parseLong(dateModifiedString) * 1000);
                        galleryPhoto.setDateModified(dateModified);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                if (galleryPhoto.getDateModified() == null) {
                    galleryPhoto.setDateModified(galleryPhoto.getDateTaken());
                }
                galleryPhoto.setUri(lastImageUri.toString());
                galleryPhoto.setDescription(description);
                galleryPhoto.setRealPath(videoCursor.getString(dataColumn));
                listImages.add(galleryPhoto);
            }
        }

        if (videoCursor != null) {
            videoCursor.close();
        }

        // Sort
        Collections.sort(listImages, (galleryPhoto, other) -> galleryPhoto.getDateModified().compareTo(other.getDateModified()));
        Collections.reverse(listImages);

        return listImages;
    }

    /**
     * Stores the bucket chosen by the caller; within this class it is read back only by
     * getCurrentBucketName and cleared by release.
     */
    public void setCurrentBucketName(String bucketName) {
        currentBucketName = bucketName;
    }

    /**
     * Stores the photo returned by getCurrentImageUri; release sets it back to null.
     */
    public void setCurrentImageUri(GalleryPhoto image) {
        currentImage = image;
    }

    /**
     * Replaces the shared list reference; release later clears whichever list was set here, in
     * place.
     */
    public void setListImages(List<GalleryPhoto> listImages) {
        this.listImages = listImages;
    }
}
