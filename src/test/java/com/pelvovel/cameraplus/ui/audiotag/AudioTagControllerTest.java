/*
 * Tests the audio tag controller under Robolectric, with a content provider standing in for the
 * MediaStore audio table so that recordings get entries, real cache files and deletions. setUp
 * registers that provider and builds a fresh repository before each test. Controller callbacks may
 * arrive on other threads, so their results pass through a blocking queue. One test records onto
 * two photos and then deletes a tag, checking the database; the other makes the recorder fail on
 * start.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;


import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Recording a tag onto several photos, deleting it again, and what the fragment is told when the
 * recorder cannot start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioTagControllerTest {

    /** The MediaStore audio table as far as the repository uses it: insert, write, delete. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that the test can read it without a reference to the provider instance; setUp
         * clears it so that each test sees only its own deletions.
         */
        static final List<Uri> deleted = new ArrayList<>();
        /**
         * Each insert increments the counter before using it, so ids start at 1 and two inserts
         * give distinct URIs. That is why the two photos' paths differ.
         */
        private long nextId;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/aac"; }
        /**
         * Appends the next id to the table URI: the first insert gives .../audio/media/1 and the
         * second gives .../audio/media/2.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++nextId); }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            deleted.add(uri);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps each entry URI to a cache file named after its last segment, so .../media/2
            // becomes media-2. The recorded bytes then land in one real file per entry.
            File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    private ContentResolver resolver;
    private AudioTagRepository repository;

    @Before
    public void setUp() {
        MediaProvider.deleted.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        repository = new AudioTagRepository(app);
    }

    private static MediaItem photo(long id, AudioTagEntity tag) {
        return new MediaItem(id, null, Uri.fromFile(new File("/sdcard/DCIM/p" + id + ".jpg")), MediaItem.Type.PHOTO,
                0, 0, 0, null, "DCIM", tag, null);
    }

    /**
     * Waits up to 10 seconds and fails if no callback came. The unchecked cast lets a caller
     * assign the result straight to String or AudioTagEntity.
     */
    private static <T> T take(BlockingQueue<Object> results) throws InterruptedException {
        Object value = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("callback not called", value);
        @SuppressWarnings("unchecked") T t = (T) (value == NONE ? null : value);
        return t;
    }

    /**
     * ArrayBlockingQueue rejects null elements, so a null result is queued as this marker and take
     * turns it back into null.
     */
    private static final Object NONE = new Object();

    private static void put(BlockingQueue<Object> results, Object value) {
        results.add(value == null ? NONE : value);
    }

    @Test
    public void recordingTagsEveryPhotoAndDeleteRemovesTheTag() throws Exception {
        AudioTagController controller = new AudioTagController(new AudioTagRecorder(), repository);
        // add throws if the queue is full, but each put here is taken before the next call, so one
        // slot is ever in use.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
        List<MediaItem> photos = Arrays.asList(photo(1, null), photo(2, null));

        controller.recordAudioTag(resolver, photos, error -> put(results, error));
        // A null error means the recorder started.
        assertNull("recording started", take(results));

        controller.finishRecording(path -> put(results, path));
        String path = take(results);
        // From Q on each photo gets its own MediaStore copy of the recording; the path reported
        // is the last photo's.
        String firstPath = photos.get(0).getAudioTagEntity().getPath();
        assertTrue(firstPath, firstPath.startsWith("content://media/external_primary/audio/media/"));
        assertEquals(path, photos.get(1).getAudioTagEntity().getPath());
        assertNotEquals(path, firstPath);

        // Deleting removes the audio entry and the photo's tag, and reports the removed entity.
        AudioTagEntity first = photos.get(0).getAudioTagEntity();
        controller.deleteAudioTag(resolver, photos.get(0), entity -> put(results, entity));
        assertEquals(first.getId(), ((AudioTagEntity) take(results)).getId());
        assertNull(photos.get(0).getAudioTagEntity());
        // Only the first photo's entry is deleted; the second photo's copy stays.
        assertEquals(Arrays.asList(Uri.parse(firstPath)), MediaProvider.deleted);
        // Room refuses the main thread.
        ExecutorService db = Executors.newSingleThreadExecutor();
        // The lookup key is the photo file's path. submit().get() blocks until the worker finishes
        // and rethrows anything the lookup threw.
        assertNull(db.submit(() -> repository.getAudioTag(photos.get(0).getFileUri().getPath())).get());
        assertNotNull(db.submit(() -> repository.getAudioTag(photos.get(1).getFileUri().getPath())).get());

        // A photo without a tag reports null, and no callback at all is allowed.
        controller.deleteAudioTag(resolver, photos.get(0), entity -> put(results, entity));
        assertNull(take(results));
        // Must complete without throwing when there is neither a tag nor a callback.
        controller.deleteAudioTag(resolver, photos.get(0), null);
    }

    @Test
    public void recorderThatCannotStartReportsIoException() throws Exception {
        List<String> calls = new ArrayList<>();
        // Logs each call so that the test can check that stop follows the failed start.
        AudioTagRecorder failing = new AudioTagRecorder() {
            @Override
            public void startRecording(String path) throws IOException {
                calls.add("start");
                throw new IOException("microphone busy");
            }

            @Override
            public void stopRecording() {
                calls.add("stop");
            }
        };
        AudioTagController controller = new AudioTagController(failing, repository);
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);
        controller.recordAudioTag(resolver, Arrays.asList(photo(3, null)), error -> put(results, error));
        // The IOException thrown by startRecording reaches the callback as IO_EXCEPTION, not as a
        // thrown exception.
        assertEquals(AudioTagController.Error.IO_EXCEPTION, take(results));
        // The failed start is cleaned up.
        assertEquals(Arrays.asList("start", "stop"), calls);

        // An unreadable file has no duration.
        assertEquals(0, controller.getAudioTagDuration("/nowhere/tag.aac"));
    }
}
