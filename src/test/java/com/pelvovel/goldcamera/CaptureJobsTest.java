/*
 * Robolectric tests of the camera screen's capture jobs: photo, lens switch, video, GIF,
 * boomerang, and two photos saved back to back. Setup registers the in-memory MediaStoreProvider
 * and gives each AudioRecord a Microphone that delivers a tone in real time. It then opens the
 * camera and pauses the choreographer, so frames arrive only as the looper's clock moves. This
 * file's own drive moves that clock along with real elapsed time and runs one due message at a
 * time, which lets timers that read the clock stop recordings. Tests read private recordState and
 * previewState by name while waiting, then check the saved media through its decoded pixels,
 * FFmpeg's view of the container or its GIF frames.
 */
package com.pelvovel.goldcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;


import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;
import com.pelvovel.cameraplus.ui.gallery.MediaRepository;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.camera.preview.VideoPreviewState;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.root.R;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** The capture jobs of the camera screen: photo, video, GIF, boomerang, and switching lenses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest {
    /**
     * Set fresh in openCamera for each test.
     */
    private ActivityCamera camera;

    @Before
    public void openCamera() throws Exception {
        // Registered before the camera opens, so saves land in this provider's table and files.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Keyed weakly by AudioRecord: each record keeps one Microphone, and so one sample count
        // and pacing, across all its reads. Entries go once the record is unreachable, and the map
        // is synchronized because reads can happen off the main thread.
        Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        // The provider is asked for a source per record, and computeIfAbsent hands back the same
        // Microphone for the same record.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone()));
        camera = AppHost.openCamera();
        // From here frames come on the clock (see drive) instead of each moving it on by one.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopHost() {
        // Stops the host started by openCamera.
        AppHost.stop();
        // Each test is a fresh process: Glide keeps the first test's application otherwise.
        Glide.tearDown();
    }

    @Test
    public void shutterSavesAnUprightPhotoFromTheBackCameraWithTheLocation() throws Exception {
        // The location reaches the user's record with the first check-in from it.
        assertTrue("location known", drive(() -> {
            // Both a non-null location and its set flag are needed; the shutter is pressed only
            // after they are.
            GeoLocation known = GoldCamera.getInstance().getUserRepository().getUser().getGeoLocation();
            return known != null && known.isLocationSet();
        }, 20000));
        // This click does not drive; awaitMedia's drive runs the capture.
        click(R.id.cameraButton);

        MediaItem photo = awaitMedia(MediaItem.Type.PHOTO);
        Bitmap saved = decode(photo);
        // A portrait 1080×1440 JPEG from the back camera.
        assertEquals(1080, saved.getWidth());
        assertEquals(1440, saved.getHeight());
        assertSceneOf(saved, false);
        // The saved item carries the host's fixed latitude and longitude, within 0.001 degrees.
        assertEquals(AppHost.LATITUDE, photo.getGeoLocation().getLatitude(), 0.001);
        assertEquals(AppHost.LONGITUDE, photo.getGeoLocation().getLongitude(), 0.001);
        // The gallery button now shows it.
        ImageView gallery = camera.findViewById(R.id.galleryButton);
        // The gallery button's drawable turns into a BitmapDrawable once the thumbnail is loaded,
        // up to 10 s later.
        assertTrue("thumbnail", drive(() -> gallery.getDrawable() instanceof BitmapDrawable, 10000));
        assertSceneOf(((BitmapDrawable) gallery.getDrawable()).getBitmap(), false);
    }

    @Test
    public void switchingTheCameraShootsWithTheFrontLens() throws Exception {
        // The switch covers the screen with a blocking view until the new lens's preview is
        // showing.
        click(R.id.toggleButton);
        View blocking = camera.findViewById(R.id.switchBlockingView);
        assertTrue("front preview", drive(() -> blocking.getVisibility() == View.GONE
                && "SHOWING".equals(AppHost.previewPhase(camera)), 20000));

        click(R.id.cameraButton);
        Bitmap saved = decode(awaitMedia(MediaItem.Type.PHOTO));
        // Only the height is checked here, along with the front scene below.
        assertEquals(1440, saved.getHeight());
        assertSceneOf(saved, true);
    }

    @Test
    public void videoModeRecordsAPortraitMp4WithMicrophoneSound() throws Exception {
        // Waits until the video preview is showing before the shutter is pressed.
        enterRecordingMode(R.id.imagebutton_bottombar_videomode);
        click(R.id.cameraButton);
        assertTrue("recording", drive(() -> recordState() == RecordState.RECORDING, 20000));
        // The condition never holds, so the screen and clock run for 2 s of real time while
        // recording.
        drive(() -> false, 2000);
        // A second shutter click stops the video.
        click(R.id.cameraButton);

        MediaItem video = awaitMedia(MediaItem.Type.VIDEO);
        assertTrue(drive(() -> "Video saved to gallery".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The file behind the item is opened directly by its path.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(video.getFileUri().getPath()))) {
            grabber.start();
            assertTrue(grabber.getFormat(), grabber.getFormat().contains("mp4"));
            // Width × 4 = height × 3 means 3:4 portrait: for example 1080 × 4 = 1440 × 3 = 4320.
            assertEquals(grabber.getImageWidth() * 4, grabber.getImageHeight() * 3);
            // One channel at 44100 Hz, the same as the Microphone's rate.
            assertEquals(1, grabber.getAudioChannels());
            assertEquals(44100, grabber.getSampleRate());
            // FFmpeg's length is in microseconds: more than 1.5 s of the roughly 2 s held, leaving
            // slack for start-up.
            assertTrue(grabber.getLengthInTime() > 1_500_000);
        }
    }

    @Test
    public void holdingTheShutterInGifModeRecordsAGifUntilReleased() throws Exception {
        // GIF mode uses the same video-preview wait as video mode.
        enterRecordingMode(R.id.imagebutton_bottombar_gifmode);
        View shutter = camera.findViewById(R.id.cameraButton);
        // A long click starts a GIF; it stops only when the finger is lifted.
        assertTrue(shutter.performLongClick());
        assertTrue("recording", drive(() -> recordState() == RecordState.RECORDING, 20000));
        drive(() -> false, 1500);
        // Lifting the finger ends the GIF recording.
        release(shutter);

        MediaItem gif = awaitMedia(MediaItem.Type.GIF);
        assertTrue(drive(() -> "GIF saved to gallery".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The type comes from the provider's stored mime_type for the row.
        assertEquals("image/gif", camera.getContentResolver().getType(gif.getContentUri()));
        List<BufferedImage> frames = gifFrames(gif);
        // About 1.5 s of recording must give more than 10 frames.
        assertTrue("frames: " + frames.size(), frames.size() > 10);
        assertEquals(frames.get(0).getWidth() * 4, frames.get(0).getHeight() * 3);
    }

    @Test
    public void boomerangStopsItselfAfterTwoSecondsAndPlaysBack() throws Exception {
        enterRecordingMode(R.id.imagebutton_bottombar_gifmode);
        // Boomerang is a toggle inside GIF mode.
        click(R.id.boomerangButton);
        View shutter = camera.findViewById(R.id.cameraButton);
        assertTrue(shutter.performLongClick());
        assertTrue("recording", drive(() -> recordState() == RecordState.RECORDING, 20000));
        // Measured from the moment recording is seen, not from the long click.
        long held = SystemClock.uptimeMillis();
        // The finger is still down, so reaching STOPPING shows the recording ended by itself.
        assertTrue("stops itself", drive(() -> recordState() == RecordState.STOPPING, 10000));
        // This needs the clock to follow real time, which the local drive does.
        assertTrue(SystemClock.uptimeMillis() - held >= 2000);
        release(shutter);

        MediaItem gif = awaitMedia(MediaItem.Type.GIF);
        assertTrue(drive(() -> "Boomerang saved to gallery".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The saved duration must reach 4000, double the two seconds recorded.
        assertTrue("duration " + gif.getDuration(), gif.getDuration() >= 4000);
        // Played back: each frame of the last third is one of the first half's camera frames again,
        // while the sun moves between them.
        List<BufferedImage> frames = gifFrames(gif);
        int n = frames.size();
        double moved = 0;
        // The largest difference from the first frame must exceed 2, so the scene does change
        // during capture.
        for (BufferedImage frame : frames) {
            moved = Math.max(moved, difference(frames.get(0), frame));
        }
        assertTrue("moved " + moved, moved > 2);
        // Each frame in the last third is matched against the first half: for n = 30, frames 20–29
        // against 0–14. A mean difference under 0.2 per channel counts as a repeat.
        for (int k = 2 * n / 3; k < n; k++) {
            double nearest = Double.MAX_VALUE;
            for (int j = 0; j < n / 2; j++) {
                nearest = Math.min(nearest, difference(frames.get(k), frames.get(j)));
            }
            assertTrue("frame " + k + " of " + n + " is new: " + nearest, nearest < 0.2);
        }
    }

    @Test
    public void twoPhotosSavedInQuickSuccessionBothReachTheGalleryList() throws Exception {
        // Two small JPEGs in the cache stand where the camera leaves a photo before saving it.
        File firstFile = jpeg("first");
        File secondFile = jpeg("second");
        long now = System.currentTimeMillis();
        // Photos are saved off the main thread, one after the other, while the main thread has not
        // yet taken the list the repository posted for the first.
        MediaItem[] saved = new MediaItem[2];
        // The second save is stamped 1000 ms after the first; both run on one thread, in order.
        Thread saver = new Thread(() -> {
            MediaRepository repository = CameraPlusUI.getMediaRepository();
            saved[0] = repository.addPhoto(camera.getContentResolver(), firstFile, "first",
                    now, now, 0, 64, 48, "", null);
            saved[1] = repository.addPhoto(camera.getContentResolver(), secondFile, "second",
                    now + 1000, now + 1000, 0, 64, 48, "", null);
        });
        saver.start();
        // Waits at most 10 s; if the thread is still running, a missing result fails the null
        // checks below.
        saver.join(10000);
        assertNotNull("first saved", saved[0]);
        assertNotNull("second saved", saved[1]);
        // The repository's own thread updates the list for both before the main thread runs again.
        Thread.sleep(500);
        List<Long> ids = new ArrayList<>();
        // The id list is rebuilt on each probe, so a failure message shows the last list seen.
        boolean both = drive(() -> {
            ids.clear();
            for (MediaItem item : CameraPlusUI.getMediaRepository().getMediaItems().getValue()) {
                ids.add(item.getId());
            }
            return ids.contains(saved[0].getId()) && ids.contains(saved[1].getId());
        }, 5000);
        assertTrue(saved[0].getId() + " and " + saved[1].getId() + " in " + ids, both);
    }

    private void click(int id) {
        // Unlike CameraExtrasJobsTest's click, this does not drive; the next drive call runs the
        // looper.
        assertTrue(camera.findViewById(id).performClick());
    }

    private static void release(View shutter) {
        // An ACTION_UP at (0,0) with zero times and no meta state ends the press begun by
        // performLongClick.
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void enterRecordingMode(int modeButton) {
        click(modeButton);
        // GIF and boomerang also use a VideoPreviewState, so both modes share this wait.
        assertTrue("video preview", drive(() -> previewState() instanceof VideoPreviewState
                && "SHOWING".equals(AppHost.previewPhase(camera)), 20000));
    }

    private Object previewState() {
        try {
            // Reaches the preview controller first, then its current state object.
            return AppHost.field(AppHost.field(camera, "previewController"), "previewState");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private RecordState recordState() {
        try {
            // The activity's private record state, used to tell when recording starts and stops.
            return (RecordState) AppHost.field(camera, "recordState");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The newest item of the kind in the app's gallery list, once the save has reached it. */
    private MediaItem awaitMedia(MediaItem.Type type) {
        MediaItem[] found = new MediaItem[1];
        // The first item of the type in list order, up to 60 s later. Unlike awaitPhoto, there is
        // no wait for the blocking view.
        assertTrue("saved " + type, drive(() -> {
            for (MediaItem item : CameraPlusUI.getMediaRepository().getMediaItems().getValue()) {
                if (item.getMediaType() == type) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        }, 60000));
        return found[0];
    }

    /** A small photo in the app's cache, as the camera leaves one before it is saved. */
    private File jpeg(String name) throws Exception {
        File file = new File(camera.getCacheDir(), name + ".jpg");
        // 64×48 and solid blue, compressed at quality 90; compress must report success.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    private Bitmap decode(MediaItem item) throws Exception {
        // Read through the content resolver and this file's provider; the stream is closed after
        // decoding.
        try (InputStream in = camera.getContentResolver().openInputStream(item.getContentUri())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(bitmap);
            return bitmap;
        }
    }

    /**
     * The made-up scenes (camera stand-in): the back lens sees a blue sky, the front one an
     * orange wall; both are lighter at the top, so an upright picture is redder at its top.
     */
    private static void assertSceneOf(Bitmap photo, boolean front) {
        // Front means red exceeds blue at the centre.
        int centre = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertEquals("front scene", front, Color.red(centre) > Color.blue(centre));
        // For a 1440-tall photo these are rows 72 and 1368. The top must be redder by more than
        // 15, otherwise the photo is upside down.
        int top = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 20);
        int bottom = photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 19 / 20);
        assertTrue("upright", Color.red(top) > Color.red(bottom) + 15);
    }

    private static List<BufferedImage> gifFrames(MediaItem gif) throws Exception {
        List<BufferedImage> frames = new ArrayList<>();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(gif.getFileUri().getPath()));
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            grabber.start();
            // FFmpeg must see the file as a GIF, not only the provider's mime type.
            assertEquals("gif", grabber.getFormat());
            // grabImage returns null at the end of the stream.
            for (Frame frame; (frame = grabber.grabImage()) != null; ) {
                BufferedImage image = converter.convert(frame);
                // Each frame is copied into its own RGB image, because the converter may hand back
                // the same buffer for the next frame.
                BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(image, 0, 0, null);
                frames.add(copy);
            }
        }
        return frames;
    }

    /** Mean difference per channel, 0..255. */
    private static double difference(BufferedImage a, BufferedImage b) {
        // A long, so sums over large frames cannot overflow.
        long sum = 0;
        // Every 4th pixel both ways. Both images are assumed to be the same size.
        for (int y = 0; y < a.getHeight(); y += 4) {
            for (int x = 0; x < a.getWidth(); x += 4) {
                int p = a.getRGB(x, y);
                int q = b.getRGB(x, y);
                // Shifts 0, 8 and 16 take blue, green and red; alpha is left out.
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs(((p >> shift) & 0xff) - ((q >> shift) & 0xff));
                }
            }
        }
        // Divides by three channels times the sample count, with ceiling division. For example,
        // 64×48 gives 16 × 12 = 192 samples, so a divisor of 576.
        return sum / (3.0 * ((a.getHeight() + 3) / 4) * ((a.getWidth() + 3) / 4));
    }

    /**
     * Runs the main looper one message at a time until the condition holds, with the looper's
     * clock following real time as a phone's does. While recording, the camera screen's timer
     * re-posts itself at once and reads the clock to stop GIF and boomerang recordings, which
     * AppHost.idleUntil (idle until nothing is due, clock still) can't serve.
     */
    private static boolean drive(BooleanSupplier condition, long timeoutMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long startNanos = System.nanoTime();
        long startUptime = SystemClock.uptimeMillis();
        while (!condition.getAsBoolean()) {
            // Real milliseconds since the call began, which is what the timeout is measured
            // against.
            long real = (System.nanoTime() - startNanos) / 1_000_000;
            if (real > timeoutMillis) {
                return false;
            }
            // How far the looper's clock trails start plus real time. For example, start 1000, 300
            // ms elapsed and the clock at 1250 means advancing 50. A clock that is ahead is never
            // turned back.
            long behind = startUptime + real - SystemClock.uptimeMillis();
            if (behind > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            }
            // Runs a message only when it is due; otherwise it sleeps 2 ms, so runOneTask never
            // jumps the clock ahead to a future message.
            if (nextDue(queue) <= SystemClock.uptimeMillis()) {
                main.runOneTask();
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and reports the condition as unmet.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When the message the looper takes next is due. Behind a sync barrier (a pending layout pass)
     * that is the first asynchronous message, the next frame; runOneTask takes it even when it is
     * not due yet, and would move the clock on to it.
     */
    private static long nextDue(MessageQueue queue) {
        // Locks the queue, as the queue itself does when messages are added, so the list is not
        // read while it changes.
        synchronized (queue) {
            Message next = ReflectionHelpers.getField(queue, "mMessages");
            // A head with no target is a sync barrier; the walk then skips synchronous messages up
            // to the first asynchronous one.
            if (next != null && next.getTarget() == null) {
                do {
                    next = ReflectionHelpers.getField(next, "next");
                } while (next != null && !next.isAsynchronous());
            }
            // An empty queue gives Long.MAX_VALUE, so drive sleeps instead of running a task.
            return next == null ? Long.MAX_VALUE : next.getWhen();
        }
    }

    /** The phone's microphone: a quiet 440 Hz tone, delivered no faster than it is spoken. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private static final int RATE = 44100;
        /**
         * Real-time start; each read is paced against it.
         */
        private final long start = System.nanoTime();
        /**
         * Samples delivered so far; it sets both the pacing and the sine's phase.
         */
        private long samples;

        @Override
        public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // The time at which this batch would end if spoken from the start. For example, 4410
            // samples from 0 are due 100 ms after start.
            long due = start + (samples + size) * 1_000_000_000L / RATE;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    // Splits the wait into whole milliseconds and the leftover nanoseconds.
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            for (int i = 0; i < size; i++) {
                // Amplitude 3000 out of the 32767 a short can hold. The phase comes from the
                // running sample index, so the tone is continuous across reads.
                data[offset + i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * (samples + i) / RATE));
            }
            samples += size;
            // Always fills and reports the full size, whatever the blocking flag.
            return size;
        }
    }

    /**
     * The phone's MediaStore as far as the app uses it: rows of the Images and Video collections,
     * each with its file in shared storage, read back by collection or by id.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * An in-memory database, since SQLiteDatabase.create(null) has no file; its rows last as
         * long as the provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One table for both collections, told apart by the collection column.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _data TEXT,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, bucket_display_name TEXT, datetaken INTEGER,"
                    + " date_modified INTEGER, orientation INTEGER, _size INTEGER, width INTEGER, height INTEGER,"
                    + " description TEXT, latitude REAL, longitude REAL, duration INTEGER)");
            return true;
        }

        /** content://media/VOLUME/images|video/media[/ID] */
        private static String collection(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        private static String id(Uri uri) {
            // Only URIs with a fourth segment name a row; collection URIs give null.
            return uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Anything other than "video" is treated as an image.
            boolean video = "video".equals(collection(uri));
            ContentValues row = new ContentValues(values);
            if (!row.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
                // A missing mime type defaults by collection.
                row.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
            }
            String mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
                // A missing display name becomes current milliseconds plus the mime subtype, for
                // example <millis>.jpeg.
                row.put(MediaStore.MediaColumns.DISPLAY_NAME,
                        System.currentTimeMillis() + "." + mime.substring(mime.indexOf('/') + 1));
            }
            File dir = Environment.getExternalStoragePublicDirectory(
                    video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            // The file path is always set here, in Movies or Pictures of public storage, replacing
            // any path the caller gave.
            row.put(MediaStore.MediaColumns.DATA,
                    new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir.getName());
            row.put("collection", collection(uri));
            // The new row's id is appended to the collection URI, which gives the item's URI.
            return ContentUris.withAppendedId(uri, db.insert("files", null, row));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String id = id(uri);
            // Looks up by row id when the URI has one, otherwise by collection; the caller's
            // selection and arguments are not used.
            return db.query("files", projection, id != null ? "_id = ?" : "collection = ?",
                    new String[] {id != null ? id : collection(uri)}, null, null, sortOrder);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (!row.moveToFirst()) {
                    // An unknown row is reported as a missing file.
                    throw new FileNotFoundException(uri.toString());
                }
                File file = new File(row.getString(0));
                // Creates the directory, so a write mode can create the file on first open.
                file.getParentFile().mkdirs();
                // parseMode turns strings such as "r", "w" or "rw" into the descriptor's flags.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                // Null when no row matches the URI.
                return row.moveToFirst() ? row.getString(0) : null;
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates only the row named by the URI's id; the passed selection is not used.
            return db.update("files", values, "_id = ?", new String[] {id(uri)});
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes only the row named by the URI's id, in the same way as update.
            return db.delete("files", "_id = ?", new String[] {id(uri)});
        }
    }
}
