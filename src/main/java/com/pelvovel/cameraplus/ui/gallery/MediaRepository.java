/*
 * Keeps the app's gallery list of photos, GIFs and videos in step with Android's MediaStore and
 * exposes it as LiveData. loadMedia queues a background load on a single-thread executor; the load
 * queries the image and video collections, builds MediaItem objects, sorts them newest-modified
 * first and posts them, with a first load posting up to 100 items before the full list. addPhoto,
 * addGif and addVideo insert a file on the calling thread, copying its bytes through the resolver
 * on Android Q and later or registering its path before that, then read the row back through
 * getMedia and queue an append. delete removes the row and queues a removal, or on Q and later
 * starts the system confirmation flow through the activity. Every list change runs on the
 * executor, which is the only writer of latestItems, and each change posts a fresh copy rather
 * than mutating the list observers already hold.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class MediaRepository {

    /**
     * Request code passed to startIntentSenderForResult when a delete needs user confirmation; the
     * activity sees it again in its result callback.
     */
    public final static int DELETE_REQUEST_CODE = 99;

    /**
     * The gallery's order, newest modified first. Long.compare, since dates in milliseconds and
     * in seconds are mixed and their difference can overflow an int.
     */
    private static final Comparator<MediaItem> NEWEST_FIRST =
            (i1, i2) -> Long.compare(i2.getDateModified(), i1.getDateModified());

    /**
     * Source of photo audio tags, looked up by file path; during the first load, tags it lacks are
     * read from EXIF and added to it.
     */
    private AudioTagRepository audioTagRepository;

    /**
     * Handed out by getMediaItems and loadMedia; set once with setValue in the constructor,
     * afterwards only through postValue from executor tasks.
     */
    private MutableLiveData<List<MediaItem>> mediaItems;

    /**
     * Latest list posted to mediaItems. Only read and written on the executor thread.
     */
    private List<MediaItem> latestItems = Collections.emptyList();

    // Used to make FS changes happen sequentially
    private Executor executor;

    /**
     * True until the first loadAllInBackground finishes. While true, that load does a 100-item
     * pass first and queryItems extracts missing audio tags from EXIF; both passes of the first
     * load see it as true.
     */
    private boolean initialLoad;

    /**
     * Set on the caller's thread in loadMedia and cleared on the executor at the end of a load, so
     * a loadMedia call made while a load is queued or running does not queue another.
     */
    private boolean loading;

    /**
     * Must be called on the main thread because of the setValue below; the audio tag repository is
     * used later from the executor and from insert callers.
     */
    public MediaRepository(AudioTagRepository audioTagRepository) {
        this.audioTagRepository = audioTagRepository;
        mediaItems = new MutableLiveData<>();
        // setValue must run on the main thread, so the repository has to be built there. The empty
        // list is the value observers see before any load has posted.
        mediaItems.setValue(Collections.emptyList());

        // Make sure all our operations happen in one thread
        executor = Executors.newSingleThreadExecutor();

        // Makes the first loadAllInBackground post a quick partial list before the full one.
        initialLoad = true;
    }

    /**
     * Builds a GIF item from the cursor's current row, so the caller must already have positioned
     * the cursor (getMedia calls moveToFirst). Duration falls back to 0 when the column is absent;
     * the file Uri is parsed from the DATA path, and the item gets no audio tag and an empty
     * GeoLocation.
     */
    private MediaItem gifFromCursor(Uri uri, Cursor cur) {
        int idCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        int descriptionCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION);
        int dateTakenCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
        int dateModifiedCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        int dataCol = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
        int bucketNameCol = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
        int durationCol = cur.getColumnIndex(MediaStore.MediaColumns.DURATION);

        long id = cur.getLong(idCol);
        String description = cur.getString(descriptionCol);
        long dateTaken = cur.getLong(dateTakenCol);
        long dateModified = cur.getLong(dateModifiedCol);
        String data = cur.getString(dataCol);
        String bucketName = cur.getString(bucketNameCol);
        long duration = durationCol >= 0 ? cur.getLong(durationCol) : 0;

        // A row without a modification date is ordered by its date taken instead, e.g.
        // dateModified 0 and dateTaken 5000 gives the item a sort key of 5000 in NEWEST_FIRST.
        if (dateModified == 0) {
            dateModified = dateTaken;
        }

        return new MediaItem(id, uri, Uri.parse(data), MediaItem.Type.GIF, duration, dateTaken,
                dateModified, description, bucketName, null, new GeoLocation());
    }

    /**
     * Used by getMedia on Q and later. Latitude and longitude become 0 when their columns are
     * absent, and the audio tag only comes from the repository here, with no EXIF fallback as in
     * queryItems.
     */
    private MediaItem photoFromCursor(Uri uri, Cursor cur) {
        int idCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        int descriptionCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION);
        int dateTakenCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
        int dateModifiedCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        int dataCol = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
        int bucketNameCol = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
        int latitudeCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        int longitudeCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

        long id = cur.getLong(idCol);
        String description = cur.getString(descriptionCol);
        long dateTaken = cur.getLong(dateTakenCol);
        long dateModified = cur.getLong(dateModifiedCol);
        String data = cur.getString(dataCol);
        String bucketName = cur.getString(bucketNameCol);
        double latitude = latitudeCol >= 0 ? cur.getDouble(latitudeCol) : 0;
        double longitude = longitudeCol >= 0 ? cur.getDouble(longitudeCol) : 0;
        GeoLocation geoLocation = new GeoLocation();
        geoLocation.setLatitude(latitude);
        geoLocation.setLongitude(longitude);

        if (dateModified == 0) {
            dateModified = dateTaken;
        }

        // Audio tags are looked up by file path, so a row without a DATA path gets none.
        AudioTagEntity audioTag = data != null ? audioTagRepository.getAudioTag(data) : null;

        return new MediaItem(id, uri, Uri.parse(data), MediaItem.Type.PHOTO, 0, dateTaken,
                dateModified, description, bucketName, audioTag, geoLocation);
    }

    /**
     * Used by getMedia before Q; reads the same columns and builds the same kind of PHOTO item as
     * photoFromCursor.
     */
    private MediaItem legacyPhotoFromCursor(Uri uri, Cursor cur) {
        int idCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        int descriptionCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION);
        int dateTakenCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
        int dateModifiedCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        int dataCol = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
        int bucketNameCol = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
        int latitudeCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        int longitudeCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

        long id = cur.getLong(idCol);
        String description = cur.getString(descriptionCol);
        long dateTaken = cur.getLong(dateTakenCol);
        long dateModified = cur.getLong(dateModifiedCol);
        String data = cur.getString(dataCol);
        String bucketName = cur.getString(bucketNameCol);
        double latitude = latitudeCol >= 0 ? cur.getDouble(latitudeCol) : 0;
        double longitude = longitudeCol >= 0 ? cur.getDouble(longitudeCol) : 0;
        GeoLocation geoLocation = new GeoLocation();
        geoLocation.setLatitude(latitude);
        geoLocation.setLongitude(longitude);

        if (dateModified == 0) {
            dateModified = dateTaken;
        }

        AudioTagEntity audioTag = data != null ? audioTagRepository.getAudioTag(data) : null;

        return new MediaItem(id, uri, Uri.parse(data), MediaItem.Type.PHOTO, 0, dateTaken,
                dateModified, description, bucketName, audioTag, geoLocation);
    }

    /**
     * Builds a VIDEO item from the current row; unlike the photo and GIF builders, duration is
     * read without checking that its column exists. Videos get no audio tag and an empty
     * GeoLocation.
     */
    private MediaItem videoFromCursor(Uri uri, Cursor cur) {
        int idCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        int descriptionCol = cur.getColumnIndex(MediaStore.Video.VideoColumns.DESCRIPTION);
        int durationCol = cur.getColumnIndex(MediaStore.MediaColumns.DURATION);
        int dateTakenCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
        int dateModifiedCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        int dataCol = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
        int bucketNameCol = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

        long id = cur.getInt(idCol);
        String description = cur.getString(descriptionCol);
        long dateTaken = cur.getLong(dateTakenCol);
        long dateModified = cur.getLong(dateModifiedCol);
        long duration = cur.getLong(durationCol);
        String data = cur.getString(dataCol);
        String bucketName = cur.getString(bucketNameCol);

        if (dateModified == 0) {
            dateModified = dateTaken;
        }

        return new MediaItem(id, uri, Uri.parse(data), MediaItem.Type.VIDEO, duration, dateTaken,
                dateModified, description, bucketName, null, new GeoLocation());
    }

    /**
     * Q and later: creates a row in the primary external images collection holding only duration
     * and MIME type, then streams the file into it through the resolver.
     */
    private MediaItem insertGifScoped(ContentResolver cr, File f, long duration) {
        ContentValues cv = new ContentValues(2);
        cv.put(MediaStore.MediaColumns.DURATION, duration);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");

        Uri collection = MediaStore.Images.Media
                .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = cr.insert(collection, cv);
        if (uri != null) {
            // If no output stream is returned, nothing is copied. A copy IOException is logged,
            // the new row is deleted and null is returned.
            try (OutputStream out = cr.openOutputStream(uri);
                 FileInputStream in = new FileInputStream(f)) {
                if (out != null) {
                    // Copies in 8 KB chunks until read reports end of stream with -1.
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (IOException e) {
                Timber.e(e);
                cr.delete(uri, null, null);
                return null;
            }

            // Reads the new row back so the returned item reflects what was stored, including the
            // id in the Uri and the path and dates.
            return getMedia(cr, uri, MediaItem.Type.GIF);
        } else {
            return null;
        }
    }

    /**
     * Before Q: no bytes are copied; the row is created with DATA set to the file's absolute path,
     * so it refers to the file where it already is.
     */
    private MediaItem insertGifLegacy(ContentResolver cr, File f, long duration) {
        ContentValues cv = new ContentValues(3);
        cv.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        cv.put(MediaStore.MediaColumns.DURATION, duration);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");

        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri != null) {
            return getMedia(cr, uri, MediaItem.Type.GIF);
        } else {
            return null;
        }
    }

    /**
     * Q and later: writes the photo's metadata into a new images row, then copies the JPEG bytes
     * in. SIZE is taken from the file before the copy. If the copy throws, the row is deleted and
     * null returned, the same as the GIF variant.
     */
    private MediaItem insertPhotoScoped(ContentResolver cr, File f, String title, long dateTaken,
                                        long dateModified, int orientation, int width, int height,
                                        String description, GeoLocation geoLocation) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.TITLE, title);
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        cv.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        cv.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.MediaColumns.ORIENTATION, orientation);
        cv.put(MediaStore.MediaColumns.SIZE, f.length());
        cv.put(MediaStore.MediaColumns.WIDTH, width);
        cv.put(MediaStore.MediaColumns.HEIGHT, height);
        cv.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        // Coordinates are written only for a non-null location reporting isLocationSet, so a photo
        // without a fix gets no latitude or longitude values.
        if (geoLocation != null && geoLocation.isLocationSet()) {
            cv.put(MediaStore.Images.ImageColumns.LATITUDE, geoLocation.getLatitude());
            cv.put(MediaStore.Images.ImageColumns.LONGITUDE, geoLocation.getLongitude());
        }

        Uri collection = MediaStore.Images.Media
                .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = cr.insert(collection, cv);
        if (uri != null) {
            try (OutputStream out = cr.openOutputStream(uri);
                 FileInputStream in = new FileInputStream(f)) {
                if (out != null) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (IOException e) {
                Timber.e(e);
                cr.delete(uri, null, null);
                return null;
            }

            return getMedia(cr, uri, MediaItem.Type.PHOTO);
        } else {
            return null;
        }
    }

    /**
     * Before Q: the same metadata columns as insertPhotoScoped plus DATA pointing at the file,
     * with no byte copy.
     */
    private MediaItem insertPhotoLegacy(ContentResolver cr, File f, String title, long dateTaken,
                                        long dateModified, int orientation, int width, int height,
                                        String description, GeoLocation geoLocation) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.TITLE, title);
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        cv.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        cv.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.MediaColumns.ORIENTATION, orientation);
        cv.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        cv.put(MediaStore.MediaColumns.SIZE, f.length());
        cv.put(MediaStore.MediaColumns.WIDTH, width);
        cv.put(MediaStore.MediaColumns.HEIGHT, height);
        cv.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        if (geoLocation != null && geoLocation.isLocationSet()) {
            cv.put(MediaStore.Images.ImageColumns.LATITUDE, geoLocation.getLatitude());
            cv.put(MediaStore.Images.ImageColumns.LONGITUDE, geoLocation.getLongitude());
        }

        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri != null) {
            return getMedia(cr, uri, MediaItem.Type.PHOTO);
        } else {
            return null;
        }
    }

    /**
     * Q and later: the new video row carries only the duration before the file is streamed in; on
     * a copy IOException the row is deleted and null returned.
     */
    private MediaItem insertVideoScoped(ContentResolver cr, File f, long duration) {
        ContentValues cv = new ContentValues(2);
        cv.put(MediaStore.MediaColumns.DURATION, duration);

        Uri collection = MediaStore.Video.Media
                .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = cr.insert(collection, cv);
        if (uri != null) {
            try (OutputStream out = cr.openOutputStream(uri);
                 FileInputStream in = new FileInputStream(f)) {
                if (out != null) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (IOException e) {
                Timber.e(e);
                cr.delete(uri, null, null);
                return null;
            }

            return getMedia(cr, uri, MediaItem.Type.VIDEO);
        } else {
            return null;
        }
    }

    /**
     * Before Q: registers the video by its absolute path and duration, without copying.
     */
    private MediaItem insertVideoLegacy(ContentResolver cr, File f, long duration) {
        ContentValues cv = new ContentValues(2);
        cv.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        cv.put(MediaStore.MediaColumns.DURATION, duration);

        Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri != null) {
            return getMedia(cr, uri, MediaItem.Type.VIDEO);
        } else {
            return null;
        }
    }

    /**
     * Must run on the executor, since latestItems is confined to it. A new list is built from
     * latestItems, extended and re-sorted, e.g. latest items modified at 30 and 10 plus a new one
     * at 20 gives 30, 20, 10; the copy leaves the previously posted list untouched.
     */
    private void appendItem(MediaItem mediaItem) {
        List<MediaItem> newItems = new ArrayList<>(latestItems);
        newItems.add(mediaItem);
        Collections.sort(newItems, NEWEST_FIRST);
        latestItems = newItems;
        mediaItems.postValue(newItems);
    }

    /**
     * Same update as appendItem with debug logging around it; used by addPhoto.
     */
    private void appendItemLogged(MediaItem mediaItem) {
        Timber.d("Updating media repository");
        List<MediaItem> newItems = new ArrayList<>(latestItems);
        newItems.add(mediaItem);
        Collections.sort(newItems, NEWEST_FIRST);
        latestItems = newItems;
        mediaItems.postValue(newItems);
        Timber.d("Media repository updated");
    }

    /**
     * Same update as appendItem without logging; used by addVideo.
     */
    private void appendItemQuiet(MediaItem mediaItem) {
        List<MediaItem> newItems = new ArrayList<>(latestItems);
        newItems.add(mediaItem);
        Collections.sort(newItems, NEWEST_FIRST);
        latestItems = newItems;
        mediaItems.postValue(newItems);
    }

    /**
     * List.remove(Object) drops the first element equal to mediaItem and keeps the rest in order,
     * so no re-sort is done; if nothing matches, an unchanged copy is still posted.
     */
    private void removeItem(MediaItem mediaItem) {
        Timber.d("Updating media repository");
        List<MediaItem> newItems = new ArrayList<>(latestItems);
        newItems.remove(mediaItem);
        latestItems = newItems;
        mediaItems.postValue(newItems);
        Timber.d("Media repository updated");
    }

    /**
     * Loads images, videos and GIFs from MediaStore
     *
     * Media items are queried sorted by date taken and then sorted by date modified.
     *
     * When loading data for the first time, an initial item limit is applied. If we have more
     * data, load all of it too and save to the repository live data.
     */
    private void loadAllInBackground(Context context) {
        Timber.d("Loading media repo started");

        // A first pass bounded to this many items lets the gallery show something before the full
        // query completes.
        Integer initialLimit = 100;
        // Local list that shadows the mediaItems field; the field is reached through
        // this.mediaItems below.
        List<MediaItem> mediaItems = Collections.emptyList();
        if (initialLoad) {
            Timber.d("Loading first %d items first", initialLimit);
            mediaItems = queryItems(context, initialLimit);
            Timber.d("Loading first %d items done", initialLimit);
            // latestItems is set together with each post so that appends and removals queued
            // behind this load build on the list observers have seen.
            latestItems = mediaItems;
            this.mediaItems.postValue(mediaItems);
        }

        // Only load all if we have more to load
        if (!initialLoad || mediaItems.size() >= initialLimit) {
            Timber.d("Loading all media items");
            mediaItems = queryItems(context, Integer.MAX_VALUE);
            latestItems = mediaItems;
            this.mediaItems.postValue(mediaItems);
        }

        // From now on loads skip the partial pass and queryItems no longer extracts audio tags
        // from EXIF.
        initialLoad = false;
        // Cleared last so the next loadMedia call can queue a new load.
        loading = false;

        Timber.d("Loading media repo completed size %d", mediaItems.size());
    }

    /**
     * Reads at most limit rows from the images collection and at most limit rows from the videos
     * collection, each ordered by date taken descending, merges them, re-sorts with NEWEST_FIRST
     * and cuts the result to limit. E.g. limit 100 with 80 photos and 50 videos reads all 130 rows
     * and returns the 100 newest by modification date.
     */
    private List<MediaItem> queryItems(Context context, int limit) {
        List<MediaItem> items = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        // Query photos
        Cursor cur;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = MediaStore.Images.Media
                    .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // A null projection returns every column, so optional ones such as MIME type, duration
            // and location are read when present; getColumnIndex gives -1 otherwise and the
            // guarded reads below fall back to 0 or null.
            cur = cr.query(collection, null, null, null, MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        } else {
            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        }
        if (cur != null) {
            if (cur.getCount() > 0) {
                int idCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                int descriptionCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION);
                int dateTakenCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                int dateModifiedCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int dataCol = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                int bucketNameCol = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                int durationCol = cur.getColumnIndex(MediaStore.MediaColumns.DURATION);
                int mimeTypeCol = cur.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                int latitudeCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
                int longitudeCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

                // Stops at whichever comes first, the end of the cursor or limit rows.
                for (int i = 0; i < cur.getCount() && i < limit; i++) {
                    cur.moveToPosition(i);
                    long id = cur.getLong(idCol);
                    String description = cur.getString(descriptionCol);
                    long dateTaken = cur.getLong(dateTakenCol);
                    long dateModified = cur.getLong(dateModifiedCol);
                    String data = cur.getString(dataCol);
                    String bucketName = cur.getString(bucketNameCol);
                    long duration = durationCol >= 0 ? cur.getLong(durationCol) : 0;
                    String mimeType = mimeTypeCol >= 0 ? cur.getString(mimeTypeCol) : null;
                    double latitude = latitudeCol >= 0 ? cur.getDouble(latitudeCol) : 0;
                    double longitude = longitudeCol >= 0 ? cur.getDouble(longitudeCol) : 0;

                    // The content Uri is always built on the legacy images collection Uri plus the
                    // row id, whichever collection was queried.
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id + "");

                    if (dateModified == 0) {
                        dateModified = dateTaken;
                    }

                    // If either mime type or data/path suggest is a GIF - it is a GIF
                    MediaItem.Type type;
                    AudioTagEntity audioTag = null;
                    // Matching is case-insensitive and by substring, e.g. a path ending ".GIF" or
                    // the MIME type "image/gif" both give GIF; GIFs are never given an audio tag.
                    if ((data != null && data.toLowerCase().contains(".gif")) ||
                            (mimeType != null && mimeType.toLowerCase().contains("gif"))) {
                        type = MediaItem.Type.GIF;
                    } else {
                        type = MediaItem.Type.PHOTO;
                        if (data != null) {
                            audioTag = audioTagRepository.getAudioTag(data);
                            // Audio tag is not yet loaded into the repository, extract it from EXIF
                            // We do this only at the time of the initial load.
                            if (audioTag == null && initialLoad) {
                                // On Q and later EXIF is read through the resolver and content
                                // Uri; before Q it is read from the file path.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    audioTag = audioTagRepository.getAudioTagFromExif(cr, uri, data);
                                } else {
                                    audioTag = audioTagRepository.getAudioTagFromExifLegacy(data);
                                }
                                // Storing the extracted tag lets later lookups by path, including
                                // ones made after the first load, find it without reading EXIF
                                // again.
                                if (audioTag != null) {
                                    audioTagRepository.addAudioTag(audioTag);
                                }
                            }
                        }
                    }

                    GeoLocation geoLocation = new GeoLocation();
                    geoLocation.setLatitude(latitude);
                    geoLocation.setLongitude(longitude);

                    MediaItem mediaItem = new MediaItem(id, uri, Uri.parse(data), type, duration, dateTaken,
                            dateModified, description, bucketName, audioTag, geoLocation);
                    items.add(mediaItem);
                }
            }
            cur.close();
        }

        // Query videos
        String[] mediaColumnsToLoad = {MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DESCRIPTION,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = MediaStore.Video.Media
                    .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            cur = cr.query(collection, mediaColumnsToLoad, null, null,
                    MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        } else {
            cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumnsToLoad, null, null,
                    MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        }
        if (cur != null) {
            if (cur.getCount() > 0) {
                int idCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                int descriptionCol = cur.getColumnIndex(MediaStore.Video.VideoColumns.DESCRIPTION);
                int durationCol = cur.getColumnIndex(MediaStore.MediaColumns.DURATION);
                int dateTakenCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                int dateModifiedCol = cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int dataCol = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                int bucketNameCol = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

                for (int i = 0; i < cur.getCount() && i < limit; i++) {
                    cur.moveToPosition(i);
                    long id = cur.getInt(idCol);
                    String description = cur.getString(descriptionCol);
                    long dateTaken = cur.getLong(dateTakenCol);
                    long dateModified = cur.getLong(dateModifiedCol);
                    long duration = cur.getLong(durationCol);
                    String data = cur.getString(dataCol);
                    String bucketName = cur.getString(bucketNameCol);

                    // Video Uris are built on the legacy video collection Uri plus the row id.
                    Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id + "");

                    if (dateModified == 0) {
                        dateModified = dateTaken;
                    }

                    MediaItem mediaItem = new MediaItem(id, uri, Uri.parse(data), MediaItem.Type.VIDEO, duration,
                            dateTaken, dateModified, description, bucketName, null, new GeoLocation());
                    items.add(mediaItem);
                }
            }
            cur.close();
        }

        // Re-sorting merges the two collections, which were each ordered by date taken, into one
        // order by date modified.
        Collections.sort(items, NEWEST_FIRST);

        // Math.min covers fewer items than the limit, and Integer.MAX_VALUE keeps everything. The
        // result is a subList view backed by items.
        return items.subList(0, Math.min(items.size(), limit));
    }


    /**
     * Saves GIF to the MediaStore
     *
     * @param cr       Content resolver to use for insertion
     * @param f        File to insert into MediaStore
     * @param duration GIF duration
     *
     * @return Media item representing inserted media or null if insertion failed
     */
    public MediaItem addGif(ContentResolver cr, File f, long duration) {
        // The insert and read-back run synchronously on the calling thread; only the list update
        // goes to the executor.
        MediaItem mediaItem = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaItem = insertGifScoped(cr, f, duration);
        } else {
            mediaItem = insertGifLegacy(cr, f, duration);
        }

        // On a failed insert the gallery list is left untouched and null is returned.
        if (mediaItem != null) {
            // The lambda needs an effectively final variable, and mediaItem is assigned twice.
            MediaItem finalMediaItem = mediaItem;
            executor.execute(() -> appendItem(finalMediaItem));
        }

        return mediaItem;
    }

    /**
     * Saves photo to the MediaStore
     *
     * @param cr           Content resolver to use for insertion
     * @param f            Photo to insert into MediaStore
     * @param dateTaken    Date taken
     * @param dateModified Date modified. Determines position where photo appears in the gallery,
     *                     more recent dates are shown first
     *
     * @return Media item representing inserted media or null if insertion failed
     */
    public MediaItem addPhoto(ContentResolver cr, File f, String title, long dateTaken,
                              long dateModified, int orientation, int width, int height,
                              String description, GeoLocation geoLocation) {
        // Chooses the scoped or legacy insert by SDK level like addGif; the insert runs on the
        // calling thread, only the list update is queued.
        MediaItem mediaItem = null;
        Timber.d("Adding photo to database");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaItem = insertPhotoScoped(cr, f, title, dateTaken, dateModified, orientation, width, height,
                    description, geoLocation);
        } else {
            mediaItem = insertPhotoLegacy(cr, f, title, dateTaken, dateModified, orientation, width, height,
                    description, geoLocation);
        }

        // Only a successfully read-back item is appended; failure is logged and null returned.
        if (mediaItem != null) {
            Timber.d("Adding to database success");
            MediaItem finalMediaItem = mediaItem;
            executor.execute(() -> appendItemLogged(finalMediaItem));
        } else {
            Timber.d("Adding to database failed");
        }

        return mediaItem;
    }

    /**
     * Saves video to the MediaStore
     *
     * @param cr       Content resolver to use for insertion
     * @param f        File to insert into MediaStore
     * @param duration Video duration
     *
     * @return Media item representing inserted media or null if insertion failed
     */
    public MediaItem addVideo(ContentResolver cr, File f, long duration) {
        // Chooses the scoped or legacy insert by SDK level; a null result leaves the list
        // unchanged.
        MediaItem mediaItem = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaItem = insertVideoScoped(cr, f, duration);
        } else {
            mediaItem = insertVideoLegacy(cr, f, duration);
        }

        if (mediaItem != null) {
            MediaItem finalMediaItem = mediaItem;

            // Queued behind any pending load, so the append sees the loaded list in latestItems.
            executor.execute(() -> appendItemQuiet(finalMediaItem));
        }

        return mediaItem;
    }

    /**
     * Removes media from MediaStore
     *
     * If removal needs user confirmation, a confirmation request is started on the activity. You
     * can trap delete confirmation with {@link MediaRepository#DELETE_REQUEST_CODE}.
     *
     * @param activity  Required to make SecurityException trigger confirmation dialogs
     * @param mediaItem MediaItem to delete
     *
     * @return false if call failed
     */
    public boolean delete(Activity activity, MediaItem mediaItem) {
        // Any resolver delete that returns without throwing counts as success, whatever row count
        // it reports.
        try {
            Timber.d("Deleting item %s", mediaItem.getContentUri().toString());
            activity.getContentResolver().delete(mediaItem.getContentUri(), null, null);
            Timber.d("Deleting complete");

            // The list removal is queued only after the resolver delete has returned.
            executor.execute(() -> removeItem(mediaItem));

            return true;
        } catch (SecurityException ex) {
            // On Q and later a RecoverableSecurityException carries a user action; its intent
            // sender is started with DELETE_REQUEST_CODE, the method returns false and the item
            // stays in the list. Other SecurityExceptions there are only logged at debug level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Timber.d("Deleting failed due to SecurityException content: %s path: %s",
                        mediaItem.getContentUri().toString(), mediaItem.getFileUri().toString());

                if (ex instanceof RecoverableSecurityException) {
                    RecoverableSecurityException rex = (RecoverableSecurityException) ex;
                    IntentSender intentSender = rex.getUserAction().getActionIntent().getIntentSender();
                    try {
                        activity.startIntentSenderForResult(intentSender, DELETE_REQUEST_CODE,
                                null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Timber.e(sendEx);
                    }
                }
            } else {
                // Before Q, a SecurityException is logged as an error and false is returned.
                Timber.e(ex);
            }

            return false;
        }
    }

    /**
     * Reads one row with all columns and builds an item of the requested type, choosing the photo
     * builder by SDK level; also used by every insert method to read the new row back. The cursor
     * is closed in the finally block even if a builder throws, and null is returned when the query
     * itself returns null.
     */
    public MediaItem getMedia(ContentResolver cr, Uri uri, MediaItem.Type type) {
        Cursor cur = cr.query(uri, null, null,
                null,
                null);
        if (cur != null) {
            try {
                // The builders read from the current row, so the cursor must be positioned before
                // they run.
                cur.moveToFirst();

                if (type == MediaItem.Type.PHOTO) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return photoFromCursor(uri, cur);
                    } else {
                        return legacyPhotoFromCursor(uri, cur);
                    }
                } else if (type == MediaItem.Type.VIDEO) {
                    return videoFromCursor(uri, cur);
                } else {
                    return gifFromCursor(uri, cur);
                }
            } finally {
                cur.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the same LiveData instance as loadMedia without starting a load.
     */
    public LiveData<List<MediaItem>> getMediaItems() {
        return mediaItems;
    }

    /**
     * Loads all available media from MediaStore
     *
     * This is an async operation. Returned LiveData gets populated as soon as data is loaded. You
     * can trigger the operation at any time after creating the repository, it is safe to call it
     * more than once. Repeated loading attempts don't restart the operation until the first attempt
     * has been completed.
     */
    public LiveData<List<MediaItem>> loadMedia(Context context) {
        Timber.d("Load media repo requested");
        // The check and set happen on the caller's thread; while a load is queued or running,
        // further calls only return the LiveData.
        if (!loading) {
            loading = true;
            // The context is captured by the task and used later on the executor thread to get the
            // content resolver.
            executor.execute(() -> loadAllInBackground(context));
        }

        return mediaItems;
    }
}
