/*
 * Runs the gallery's jobs end to end under Robolectric, against a media store provider that lives
 * in memory. Before each test PhoneMediaStore is registered under the MediaStore authority, and
 * helpers add photos, GIFs and videos through the ContentResolver, writing real bytes to their
 * files. A test opens screens with Robolectric, clicks their views, and uses await() to run the
 * main looper until the view models or views reach the expected state. Activities the app starts
 * are taken from the shadow's queue, the next screen is built from that intent, and results go
 * back with receiveResult. AppHost is stopped after each test.
 */
package com.pelvovel.goldcamera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagSettingsDialogFragment;
import com.pelvovel.cameraplus.ui.audiotag.AudioTagViewModel;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameItem;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.cameraplus.ui.gallery.GalleryListActivity;
import com.pelvovel.cameraplus.ui.gallery.GalleryViewerActivity;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;
import com.pelvovel.cameraplus.ui.gallery.MediaItemInfo;
import com.pelvovel.cameraplus.ui.gallery.MediaViewerViewModel;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuHorizontalViewModel;
import com.pelvovel.cameraplus.ui.menu.CheckinMenuSheetViewModel;
import com.pelvovel.cameraplus.ui.overlay.OverlayViewModel;
import com.pelvovel.goldcamera.AppHost;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.activity.ActivityVideoPlayer;
import com.pelvovel.goldcamera.checkinmenu.AudioTagCheckinMenu;
import com.pelvovel.goldcamera.context.SplashScreen;
import com.pelvovel.goldcamera.fft.FreeFormTextMenu;
import com.pelvovel.goldcamera.gif.GifPickerFragment;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.timetravel.TimeTravelCheckinMenu;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The gallery jobs, each run from the screen a user reaches, on photos, GIFs and videos
 * put into the phone's media store beforehand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryJobsTest {
    /** Late October 2025 in Lisbon: the stand-in backend runs its Halloween frames then. */
    private static final long HALLOWEEN = Instant.parse("2025-10-28T12:00:00Z").toEpochMilli();
    /**
     * Milliseconds in one day, 24 * 60 * 60 * 1000. Capture times are a whole number of days
     * apart, so the newest-first order never ties.
     */
    private static final long DAY = 86_400_000L;
    /**
     * The colour the photos are filled with. Pixel checks compare against it with close(), which
     * allows for JPEG loss.
     */
    private static final int GREEN = 0xFF2E7D32;

    /**
     * The phone's media store, as far as the app uses it: the images, video and audio tables with
     * their files under the shared storage folders (Pictures, Movies, Music unless a path is given).
     */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * An in-memory database, so its rows disappear with the provider. A single files table
         * holds every media type, and the media_type column tells them apart.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The second join puts " INTEGER, " between the numeric columns and the literal after
            // it types the last one, giving e.g. "date_taken INTEGER, date_modified INTEGER, ...,
            // duration INTEGER". Latitude and longitude are REAL.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT, "
                    + String.join(", ", MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.DESCRIPTION, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                    + " TEXT, " + String.join(" INTEGER, ", MediaStore.MediaColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.ORIENTATION, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH,
                    MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DURATION)
                    + " INTEGER, latitude REAL, longitude REAL)");
            return true;
        }

        /** content://media/VOLUME/TYPE/media[/ID]: the table's type, or null for other paths. */
        private static String type(Uri uri) {
            List<String> segments = uri.getPathSegments();
            return segments.size() >= 3 && "media".equals(segments.get(2)) ? segments.get(1) : null;
        }

        /**
         * Builds the WHERE clause and its arguments together, and their order has to match the ?
         * marks: the table type first, then the row id for an item URI, then the caller's own
         * arguments.
         */
        private static String where(Uri uri, String selection, String[] args, List<String> whereArgs) {
            whereArgs.add(type(uri));
            String where = "media_type = ?";
            // More than three segments means the URI names one row, so its last segment is the id.
            if (uri.getPathSegments().size() > 3) {
                where += " AND _id = ?";
                whereArgs.add(uri.getLastPathSegment());
            }
            if (selection != null) {
                where += " AND (" + selection + ")";
                // A selection that comes with null arguments adds no values.
                whereArgs.addAll(args == null ? Collections.emptyList() : Arrays.asList(args));
            }
            return where;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // An unknown path gives a null cursor, and count() takes that as zero rows.
            if (type(uri) == null) {
                return null;
            }
            List<String> whereArgs = new ArrayList<>();
            String where = where(uri, selection, args, whereArgs);
            // A null projection returns every column.
            return db.query("files", projection, where, whereArgs.toArray(new String[0]), null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the new row's item URI. Before inserting, it fills in what a caller left
            // out: the MIME type, the file path, the album (bucket) name and the added date.
            String type = type(uri);
            if (type == null) {
                return null;
            }
            ContentValues row = new ContentValues(values);
            row.put("media_type", type);
            String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            if (mime == null) {
                // Defaults by table: image/jpeg for images, video/mp4 for video, audio/mpeg for
                // anything else.
                mime = type.equals("images") ? "image/jpeg" : type.equals("video") ? "video/mp4" : "audio/mpeg";
                row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            }
            long now = System.currentTimeMillis();
            if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
                String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
                if (name == null) {
                    // A name made from the time and the MIME subtype, e.g. "image/jpeg" gives
                    // "<millis>.jpeg".
                    name = now + "." + mime.substring(mime.indexOf('/') + 1);
                    row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                }
                String folder = type.equals("images") ? Environment.DIRECTORY_PICTURES
                        : type.equals("video") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC;
                row.put(MediaStore.MediaColumns.DATA,
                        new File(Environment.getExternalStoragePublicDirectory(folder), name).getPath());
            }
            // The bucket name is the folder the file sits in, so .../Pictures/Screenshots/s1.jpg
            // goes into the album "Screenshots", which the library test looks for.
            File folder = new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile();
            // The folder has to exist before openOutputStream can create the file through
            // openFile.
            folder.mkdirs();
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
            // A caller's DATE_MODIFIED (values() gives the capture time in seconds) is kept, while
            // DATE_ADDED is always now, in seconds.
            if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
                row.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
            }
            row.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
            return ContentUris.withAppendedId(uri, db.insert("files", null, row));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            List<String> whereArgs = new ArrayList<>();
            String where = where(uri, selection, args, whereArgs);
            return db.update("files", values, where, whereArgs.toArray(new String[0]));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            try (Cursor rows = query(uri, new String[] {MediaStore.MediaColumns.DATA}, selection, args, null)) {
                while (rows.moveToNext()) {
                    new File(rows.getString(0)).delete();
                }
            }
            List<String> whereArgs = new ArrayList<>();
            String where = where(uri, selection, args, whereArgs);
            return db.delete("files", where, whereArgs.toArray(new String[0]));
        }

        @Override
        public String getType(Uri uri) {
            // Reports the row's stored MIME type, or null when no row matches.
            return column(uri, MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String path = column(uri, MediaStore.MediaColumns.DATA);
            if (path == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The first matching row's value in one column, or null when the path is unknown or no row
         * matches.
         */
        private String column(Uri uri, String column) {
            try (Cursor row = query(uri, new String[] {column}, null, null, null)) {
                return row != null && row.moveToFirst() ? row.getString(0) : null;
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void installMediaStore() throws Exception {
        // Registered before every test, so each test starts with a new, empty database, and every
        // resolver call on a MediaStore URI reaches this provider.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopHost() throws Exception {
        // openGallery and openCamera start the host, and stopping it here keeps one test's state
        // from reaching the next.
        AppHost.stop();
    }

    // The camera's bottom bar opens the gallery on the newest capture.
    @Test
    public void cameraGalleryButtonOpensTheGalleryOnTheNewestCapture() throws Exception {
        insertPhoto("DCIM/Camera/older.jpg", HALLOWEEN, GREEN);
        // This photo is a day newer and was inserted last, so it is the one the gallery should
        // open on.
        long newest = insertPhoto("DCIM/Camera/newest.jpg", HALLOWEEN + DAY, Color.BLUE);
        ActivityCamera camera = AppHost.openCamera();

        camera.findViewById(R.id.galleryButton).performClick();
        // started() pulls activities off the shadow's queue until it finds the gallery, and the
        // gallery is then built by hand from that same intent.
        Intent opened = started(GalleryActivity.class.getName());
        assertNotNull("gallery started", opened);
        FragmentActivity gallery = Robolectric.buildActivity(GalleryActivity.class, opened).setup().get();
        assertEquals(newest, awaitSelected(gallery).getId());
    }

    // The pager holds every photo, GIF and video, newest first; only photos offer the menu row.
    @Test
    public void galleryPagesThroughPhotosGifsAndVideosNewestFirst() throws Exception {
        // Inserted oldest first, one day apart, so newest first gives the reverse of insert order.
        long video = insertVideo("DCIM/Camera/clip.mp4", HALLOWEEN);
        long gif = insertGif("Download/party.gif", HALLOWEEN + DAY);
        long photo = insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN + 2 * DAY, GREEN);
        FragmentActivity gallery = openGallery();
        MediaViewerViewModel viewer = viewModel(gallery, MediaViewerViewModel.class);

        // Items load off the main thread, so the test waits before reading the list.
        await("three items", () -> size(viewer.getMediaItems().getValue()) == 3);
        List<MediaItem> items = viewer.getMediaItems().getValue();
        assertEquals(Arrays.asList(photo, gif, video), Arrays.asList(items.get(0).getId(), items.get(1).getId(),
                items.get(2).getId()));
        assertEquals(Arrays.asList(MediaItem.Type.PHOTO, MediaItem.Type.GIF, MediaItem.Type.VIDEO), Arrays.asList(
                items.get(0).getMediaType(), items.get(1).getMediaType(), items.get(2).getMediaType()));
        assertEquals(photo, awaitSelected(gallery).getId());
        // The menu row is shown for the photo and, after the swipe below, hidden for the GIF.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.checkinMenuHorizontalContainer).getVisibility());

        ((ViewPager) gallery.findViewById(R.id.mediaViewPager)).setCurrentItem(1);
        await("GIF on screen", () -> selectedId(gallery) == gif);
        assertEquals(View.GONE, gallery.findViewById(R.id.checkinMenuHorizontalContainer).getVisibility());
    }

    // LIBRARY -> albums -> an album -> an item; the gallery then pages through that album from that item.
    @Test
    public void libraryPicksAnAlbumAndItemAndTheGalleryOpensThere() throws Exception {
        // Two photos in the Camera folder and two in Screenshots, where s1 is a day newer than s2.
        insertPhoto("DCIM/Camera/a.jpg", HALLOWEEN + 3 * DAY, GREEN);
        insertPhoto("DCIM/Camera/b.jpg", HALLOWEEN + 2 * DAY, GREEN);
        long shot1 = insertPhoto("Pictures/Screenshots/s1.jpg", HALLOWEEN + DAY, Color.BLUE);
        long shot2 = insertPhoto("Pictures/Screenshots/s2.jpg", HALLOWEEN, Color.RED);
        FragmentActivity gallery = openGallery();
        MediaViewerViewModel viewer = viewModel(gallery, MediaViewerViewModel.class);
        await("four items", () -> size(viewer.getMediaItems().getValue()) == 4);

        shown(gallery, R.id.photoLibraryButton).performClick();
        // The library button starts its screen for a result with request code 0.
        ShadowActivity.IntentForResult library = startedForResult(gallery, GalleryViewerActivity.class);
        assertEquals(0, library.requestCode);
        FragmentActivity albums = Robolectric.buildActivity(GalleryViewerActivity.class, library.intent).setup().get();
        shown(albums, R.id.albumsButton).performClick();
        // Album cells appear once the albums have loaded in the background.
        await("albums listed", () -> albumCell(albums, "Screenshots") != null);
        albumCell(albums, "Screenshots").performClick();

        ShadowActivity.IntentForResult albumList = startedForResult(albums, GalleryListActivity.class);
        assertEquals("Screenshots", albumList.intent.getStringExtra(GalleryListActivity.ALBUM_NAME_KEY));
        FragmentActivity list = Robolectric.buildActivity(GalleryListActivity.class, albumList.intent).setup().get();
        RecyclerView grid = (RecyclerView) shown(list, R.id.recyclerView);
        // Inside the album s2 is second newest, so the cell at adapter position 1 is shot2. The
        // wait also needs that cell laid out before it can be clicked.
        await("album items", () -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping an item ends the list screen with its result.
        assertTrue(list.isFinishing());

        // Results are handed back one step at a time: the list's to the albums screen, which then
        // finishes, and the albums screen's result to the gallery.
        shadowOf(albums).receiveResult(albumList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(albums.isFinishing());
        shadowOf(gallery).receiveResult(library.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        // The gallery now shows only that album, newest first, and sits on the tapped item.
        await("album shown at the item", () -> selectedId(gallery) == shot2);
        List<MediaItem> shown = viewer.getMediaItems().getValue();
        assertEquals(Arrays.asList(shot1, shot2), Arrays.asList(shown.get(0).getId(), shown.get(1).getId()));
    }

    // The play button opens the player on the video's content URI; the player closes at the end.
    @Test
    public void playButtonPlaysTheVideoFullScreenUntilItEnds() throws Exception {
        insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN, GREEN);
        // The video is newer, so it is on screen first and its play button is shown.
        long video = insertVideo("DCIM/Camera/clip.mp4", HALLOWEEN + DAY);
        FragmentActivity gallery = openGallery();
        await("play button", () -> shown(gallery, R.id.playButton) != null);

        shown(gallery, R.id.playButton).performClick();
        Intent play = started(ActivityVideoPlayer.class.getName());
        // The player gets the video table's content URI for the row, as a string extra.
        String uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video).toString();
        assertEquals(uri, play.getStringExtra("videoUri"));
        ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup().get();
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(uri, videoView.getVideoURIString());
        // START means the player's shadow was asked to begin playback.
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());

        // Acts as the end of playback; the listener is called with no player.
        videoView.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    // A framed photo is shared as a watermarked copy through the FileProvider; a GIF as it is, or as a video.
    @Test
    public void shareSendsAFramedPhotoWatermarkedAndAGifAsItIs() throws Exception {
        long gif = insertGif("Download/party.gif", HALLOWEEN);
        long photo = insertPhoto("DCIM/Camera/framed.jpg", HALLOWEEN + DAY, GREEN);
        installApp("com.example.chat", Intent.ACTION_SEND, "image/*", "video/*");
        FragmentActivity gallery = openGallery();
        // The capture that took it with frame 201 left this record.
        CameraPlusUI.getPlatform().getMediaRepository().addNewMedia(photo, Collections.singletonList("201"));
        assertEquals(photo, awaitSelected(gallery).getId());

        shown(gallery, R.id.shareButton).performClick();
        Intent send = awaitShare(Intent.ACTION_SEND);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared copy is served by the app's FileProvider, and its file lies under
        // filesDir/temp with the URI's last path segment as its name.
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        Bitmap shared = BitmapFactory.decodeFile(new File(app.getFilesDir(), "temp/" + stream.getLastPathSegment()).getPath());
        // The copy keeps the inserted photo's 600x800 size.
        assertEquals(600, shared.getWidth());
        assertEquals(800, shared.getHeight());
        assertTrue("photo kept", close(GREEN, shared.getPixel(20, 20)));
        // Samples the bottom-right strip from x 420 to 580 and y 700 to 780; any pixel that is not
        // green counts as watermark.
        assertTrue("watermark in the corner", changedPixels(shared, 420, 700, 580, 780) > 0);

        ((ViewPager) gallery.findViewById(R.id.mediaViewPager)).setCurrentItem(1);
        await("GIF on screen", () -> selectedId(gallery) == gif);
        shown(gallery, R.id.shareButton).performClick();
        // Lets the picker dialog fragment attach before it is looked up by its tag.
        idle();
        DialogFragment picker = (DialogFragment) gallery.getSupportFragmentManager()
                .findFragmentByTag(GifPickerFragment.class.getName());
        picker.getDialog().findViewById(R.id.shareGifTextView).performClick();
        send = awaitShare(Intent.ACTION_SEND);
        assertEquals("image/*", send.getType());
        // A GIF is shared by its own media store URI, with no copy made.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // As a video: an H.264 MP4 of the GIF's frames, at the GIF's size.
        shown(gallery, R.id.shareButton).performClick();
        idle();
        picker = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag(GifPickerFragment.class.getName());
        picker.getDialog().findViewById(R.id.shareVideoTextView).performClick();
        send = awaitShare(Intent.ACTION_SEND);
        assertEquals("video/*", send.getType());
        stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        // Reads the shared MP4 back with JavaCV to check its codec, size and frame count.
        try (FFmpegFrameGrabber video = new FFmpegFrameGrabber(new File(app.getFilesDir(), "temp/" + stream.getLastPathSegment()))) {
            video.start();
            assertEquals("h264", video.getVideoCodecName());
            // 64x48 and 8 frames, the same as insertGif wrote.
            assertEquals(64, video.getImageWidth());
            assertEquals(48, video.getImageHeight());
            int frames = 0;
            while (video.grabImage() != null) {
                frames++;
            }
            assertEquals(8, frames);
        }
    }

    // A frame from the Trending sheet, then SAVE: a new decorated JPEG beside the original.
    @Test
    public void frameFromTheSheetIsSavedAsADecoratedCopy() throws Exception {
        long photo = insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN, GREEN);
        FragmentActivity gallery = openGallery();
        assertEquals(photo, awaitSelected(gallery).getId());

        // The global menu opens the sheet of frames.
        tapMenu(gallery, menu -> menu instanceof GalleryGlobalCheckinMenu);
        await("frames in the sheet", () -> shown(gallery, R.id.thumbnailImageView) != null);
        // The first thumbnail shown is the first frame in the sheet.
        shown(gallery, R.id.thumbnailImageView).performClick();
        OverlayViewModel overlay = viewModel(gallery, OverlayViewModel.class);
        await("frame over the photo", () -> overlay.getOverlay().getValue() != null
                && shown(gallery, R.id.saveButton) != null);
        // The applied frame's id, checked below against the record kept for the saved copy.
        String frameId = overlay.getOverlay().getValue().getFrameItem().getId();
        shown(gallery, R.id.saveButton).performClick();

        // Saving adds a second row to the images table.
        await("copy saved", () -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 2);
        // The app writes the EXIF into the copy after adding its row; edit mode ends once all is written.
        await("edit mode over", () -> shown(gallery, R.id.saveButton) == null);
        // The highest _id is the newest row, which is the copy.
        long copy = lastId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        String path = data(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, copy));
        // The copy's name is "Camera_" followed by eight digits, an underscore, six digits and
        // ".jpg".
        assertTrue(path, new File(path).getName().matches("Camera_\\d{8}_\\d{6}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The copy is 1080x1440 even though the photo was 600x800.
        assertEquals(1080, saved.getWidth());
        assertEquals(1440, saved.getHeight());
        // The first Trending frame of the stand-in backend is a white border; the photo fills the rest.
        assertTrue("frame border", close(0xFFF5F5F5, saved.getPixel(10, 720)));
        // The top and bottom of the centre column are both green, so the photo fills the frame's
        // inside.
        assertTrue("photo in the frame", close(GREEN, saved.getPixel(540, 150)) && close(GREEN, saved.getPixel(540, 1200)));
        // The repository links the copy to the one frame that was applied.
        assertEquals(Collections.singletonList(frameId),
                CameraPlusUI.getPlatform().getMediaRepository().getMediaEntity(copy).getFilterIds());
        // The original's file still exists, so saving left it in place.
        assertTrue(new File(data(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo))).exists());
        // The toast can come after the rows are written, so the test waits for it.
        await("saved toast", () -> "Photo saved to gallery".equals(ShadowToast.getTextOfLatestToast()));
    }

    // X (CANCEL) drops a frame, alone or with typed text, and the gallery is back in its preview; nothing saved.
    @Test
    public void cancelDropsTheEditAndTheGalleryPreviewsAgain() throws Exception {
        long older = insertPhoto("DCIM/Camera/older.jpg", HALLOWEEN - DAY, Color.BLUE);
        // The only photo in this test with a location.
        long photo = insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN, GREEN, 38.7223, -9.1393);
        FragmentActivity gallery = openGallery();
        assertEquals(photo, awaitSelected(gallery).getId());
        OverlayViewModel overlay = viewModel(gallery, OverlayViewModel.class);
        MediaViewerViewModel viewer = viewModel(gallery, MediaViewerViewModel.class);
        CheckinMenuSheetViewModel sheet = viewModel(gallery, CheckinMenuSheetViewModel.class);
        // A dated photo's menu row turns to its time's frames once the sheet has read the date.
        await("time travel frames", () -> frameNames(timeTravelMenu(sheet)).contains("Halloween Night"));
        // Cancels twice, once with just a frame and once with a frame plus typed text. The second
        // pass also shows that the first cancel left the screen ready to edit again.
        for (boolean withText : new boolean[] {false, true}) {
            tapMenu(gallery, menu -> menu instanceof TimeTravelCheckinMenu);
            await("frames in the sheet", () -> shown(gallery, R.id.thumbnailImageView) != null);
            shown(gallery, R.id.thumbnailImageView).performClick();
            await("frame over the photo", () -> overlay.getOverlay().getValue() != null
                    && shown(gallery, R.id.exitButton) != null && !viewer.isScrollable().getValue());
            if (withText) {
                tapMenu(gallery, menu -> menu instanceof FreeFormTextMenu);
                await("editor", () -> shown(gallery, R.id.editText) != null);
                ((EditText) shown(gallery, R.id.editText)).setText("HELLO LISBON");
                shown(gallery, R.id.buttonDone).performClick();
                await("text on the photo", () -> overlay.getFreeFormTextLayerLiveData().getValue() != null);
            }
            shown(gallery, R.id.exitButton).performClick();
            // Every preview bar button has to be back, and the exit button gone.
            await("preview bars", () -> shown(gallery, R.id.exitButton) == null && shown(gallery, R.id.photoLibraryButton) != null
                    && shown(gallery, R.id.infoButton) != null && shown(gallery, R.id.editButton) != null
                    && shown(gallery, R.id.shareButton) != null && shown(gallery, R.id.deleteButton) != null);
            assertTrue("pager swipes", viewer.isScrollable().getValue());
        }
        ((ViewPager) gallery.findViewById(R.id.mediaViewPager)).setCurrentItem(1);
        await("older photo on screen", () -> selectedId(gallery) == older);
        // Still two rows, so cancelling saved nothing.
        assertEquals(2, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    // The date stamp toggled off in the edit bar stays off when the dated photo is edited again.
    @Test
    public void dateStampToggledOffStaysOffWhenThePhotoIsEditedAgain() throws Exception {
        long photo = insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN, GREEN);
        FragmentActivity gallery = openGallery();
        assertEquals(photo, awaitSelected(gallery).getId());
        // The stamp's image view is found once and kept. isShown() checks visibility all the way
        // up the tree, so it follows the toggle.
        View stamp = find(gallery.findViewById(R.id.dateStampContainer), R.id.imageView);

        tapMenu(gallery, menu -> menu instanceof FreeFormTextMenu);
        await("date stamp on the photo", () -> shown(gallery, R.id.dateStampButton) != null && stamp.isShown());
        // Toggling the stamp off hides it at once, so no wait is needed.
        shown(gallery, R.id.dateStampButton).performClick();
        assertFalse("stamp toggled off", stamp.isShown());
        shown(gallery, R.id.exitButton).performClick();
        await("preview bars", () -> shown(gallery, R.id.exitButton) == null && shown(gallery, R.id.editButton) != null);

        // Opening the editor again must keep the stamp off.
        tapMenu(gallery, menu -> menu instanceof FreeFormTextMenu);
        await("edit bar", () -> shown(gallery, R.id.dateStampButton) != null);
        assertFalse("stamp still off", stamp.isShown());
    }

    // Time travel asks the backend for the frames of the photo's time and place.
    @Test
    public void photoFromHalloweenInLisbonGetsThatTimesFrames() throws Exception {
        insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN, GREEN, 38.7223, -9.1393);
        FragmentActivity gallery = openGallery();
        awaitSelected(gallery);
        CheckinMenuSheetViewModel sheet = viewModel(gallery, CheckinMenuSheetViewModel.class);

        await("time travel frames", () -> frameNames(timeTravelMenu(sheet)).contains("Halloween Night"));
        // The sheet switches time travel on for a photo that has a date.
        assertEquals(CheckinMenuSheetViewModel.TimeTravelMode.ENABLED, sheet.getTimeTravelMode().getValue());
        // The date it uses is the row's DATE_TAKEN, in milliseconds.
        assertEquals(HALLOWEEN, sheet.getSpaceTimeLocation().getValue().getDate().getTime());
        assertEquals(38.7223, sheet.getSpaceTimeLocation().getValue().getGeoLocation().getLatitude(), 1e-6);
        // Only frames for the photo's own time are offered.
        assertFalse(frameNames(timeTravelMenu(sheet)).contains("Happy New Year"));
    }

    // The audio-tag menu records a tag onto the photo, the audio bar plays it and deletes it.
    @Test
    public void audioTagIsRecordedPlayedAndDeleted() throws Exception {
        long photo = insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN, GREEN);
        // The photo's file path is the key for its audio tag and the file whose EXIF is read
        // below.
        String photoPath = data(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo));
        FragmentActivity gallery = openGallery();
        awaitSelected(gallery);
        AudioTagViewModel audioTag = viewModel(gallery, AudioTagViewModel.class);

        tapMenu(gallery, menu -> menu instanceof AudioTagCheckinMenu);
        // The audio-tag menu starts recording straight away; the test waits for that state and for
        // the stop button.
        await("recording", () -> audioTag.getState().getValue() == AudioTagViewModel.State.RECORDING
                && shown(gallery, R.id.stopRecordButton) != null);
        shown(gallery, R.id.stopRecordButton).performClick();
        // The text of the saved toast comes from the UI library's resources.
        String saved = app.getString(com.pelvovel.cameraplus.ui.R.string.com_pelvovel_ui_audio_tag_save);
        await("saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // Recording locks the orientation; once it is saved the gallery turns with the phone again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, gallery.getRequestedOrientation());
        // A tag row now exists for the photo's path.
        AudioTagEntity tag = audioTagOf(photoPath);
        assertNotNull("tag row", tag);
        // The tag's path is a media store URI, and a row exists for it in the provider.
        assertEquals(1, count(Uri.parse(tag.getPath())));
        // The photo's EXIF user comment holds serialized metadata that points to the tag's path.
        assertEquals(tag.getPath(), ExifMetadata.deserialize(new ExifInterface(photoPath)
                .getAttribute(ExifInterface.TAG_USER_COMMENT)).getAudioTagContentPath());
        assertTrue(CameraPlusUI.getPlatform().getMediaRepository().getMediaEntity(photo).getFilterIds().contains("-101"));
        View audioBar = gallery.findViewById(R.id.audioTagFragmentContainer);
        await("audio bar", () -> audioBar.getVisibility() == View.VISIBLE);

        // Tells the MediaPlayer shadow the tag lasts 3000 ms and is ready without delay, so
        // playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tag.getPath())),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The same toggle button starts playback and then stops it.
        find(audioBar, R.id.toggleButton).performClick();
        await("playing", () -> audioTag.getState().getValue() == AudioTagViewModel.State.PLAYING);
        find(audioBar, R.id.toggleButton).performClick();
        await("stopped", () -> audioTag.getState().getValue() == AudioTagViewModel.State.IDLE);

        find(audioBar, R.id.settingsButton).performClick();
        // Lets the settings dialog attach; the audio bar fragment shows it through its child
        // fragment manager.
        idle();
        Fragment bar = gallery.getSupportFragmentManager().findFragmentById(R.id.audioTagFragmentContainer);
        DialogFragment settings = (DialogFragment) bar.getChildFragmentManager()
                .findFragmentByTag(AudioTagSettingsDialogFragment.class.getName());
        settings.getDialog().findViewById(R.id.deleteTextView).performClick();
        // Deleting removes the tag's media row and hides the audio bar.
        await("tag deleted", () -> count(Uri.parse(tag.getPath())) == 0 && audioBar.getVisibility() == View.GONE);
        assertNull(audioTagOf(photoPath));
    }

    // DELETE and confirm: the row and its file are gone, and the pager no longer shows it.
    @Test
    public void deleteRemovesThePhotoFromTheMediaStoreAndThePager() throws Exception {
        long kept = insertPhoto("DCIM/Camera/kept.jpg", HALLOWEEN, GREEN);
        long gone = insertPhoto("DCIM/Camera/gone.jpg", HALLOWEEN + DAY, Color.BLUE);
        Uri goneUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gone);
        File goneFile = new File(data(goneUri));
        FragmentActivity gallery = openGallery();
        // The newer photo is on screen, so DELETE targets it.
        assertEquals(gone, awaitSelected(gallery).getId());

        shown(gallery, R.id.deleteButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Image will be deleted.", shadowOf(confirm).getMessage().toString());
        // Confirming the dialog runs the delete.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, count(goneUri));
        // The provider's delete removes the file as well as the row.
        assertFalse(goneFile.exists());
        MediaViewerViewModel viewer = viewModel(gallery, MediaViewerViewModel.class);
        await("pager updated", () -> size(viewer.getMediaItems().getValue()) == 1);
        assertEquals(kept, viewer.getMediaItems().getValue().get(0).getId());
    }

    // After a swipe on to a photo that cannot be shown, DELETE never removes the photo swiped away from.
    @Test
    public void deleteAfterSwipingToAnUnreadablePhotoKeepsThePreviousPhoto() throws Exception {
        // Dated a day later than the broken row, so this photo is first in the pager and the
        // broken one is second.
        long photo = insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN + DAY, GREEN);
        Uri photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        // A broken download: its row is there, its bytes are no picture, so its page never loads.
        Uri broken = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values("DCIM/Camera/broken.jpg", "image/jpeg", HALLOWEEN));
        try (OutputStream out = resolver.openOutputStream(broken)) {
            // 1024 zero bytes, which do not decode as an image.
            out.write(new byte[1024]);
        }
        FragmentActivity gallery = openGallery();
        assertEquals(photo, awaitSelected(gallery).getId());
        MediaViewerViewModel viewer = viewModel(gallery, MediaViewerViewModel.class);
        await("two items", () -> size(viewer.getMediaItems().getValue()) == 2);

        ((ViewPager) gallery.findViewById(R.id.mediaViewPager)).setCurrentItem(1);
        idle();
        shown(gallery, R.id.deleteButton).performClick();
        idle();
        // Whatever DELETE offers here, confirming it must not take the photo that is no longer on screen.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // There may be no dialog at all; when there is one it gets confirmed.
        if (confirm != null) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }

        // The photo swiped away from still has its row and its file.
        assertEquals("photo swiped away from", 1, count(photoUri));
        assertTrue(new File(data(photoUri)).exists());
    }

    // EDIT offers the photo's content URI to the phone's editors through a chooser.
    @Test
    public void editHandsThePhotoToAnotherAppsEditor() throws Exception {
        long photo = insertPhoto("DCIM/Camera/photo.jpg", HALLOWEEN, GREEN);
        installApp("com.example.editor", Intent.ACTION_EDIT, "image/*");
        FragmentActivity gallery = openGallery();
        assertEquals(photo, awaitSelected(gallery).getId());

        shown(gallery, R.id.editButton).performClick();
        // The chooser wraps the edit intent, which is read from EXTRA_INTENT.
        Intent chooser = started(this::isChooser);
        assertNotNull("chooser", chooser);
        assertEquals("Select Application to Edit", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo), edit.getData());
        assertEquals("image/*", edit.getType());
        // The intent grants read access, so the other app can open the content URI.
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // ---- the phone's part ----

    /** The launcher sets the credentials as SplashScreen does; then the gallery as the bottom bar starts it. */
    private FragmentActivity openGallery() throws Exception {
        AppHost.start();
        // Starting the app from its launch intent makes SplashScreen run first, before the gallery
        // is opened.
        Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // A plain explicit intent, carrying no album or item extras.
        ActivityController<GalleryActivity> gallery =
                Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)).setup();
        return gallery.get();
    }

    /** Another app on the phone that takes the action for the given types. */
    private void installApp(String packageName, String action, String... types) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent through startActivity only reach filters that have the DEFAULT
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private long insertPhoto(String path, long taken, int color) throws IOException {
        // No location: latitude and longitude are both 0.
        return insertPhoto(path, taken, color, 0, 0);
    }

    /** A 600x800 JPEG of one colour, as another camera app would add it. */
    private long insertPhoto(String path, long taken, int color, double latitude, double longitude) throws IOException {
        ContentValues values = values(path, "image/jpeg", taken);
        values.put(MediaStore.MediaColumns.WIDTH, 600);
        values.put(MediaStore.MediaColumns.HEIGHT, 800);
        values.put(MediaStore.Images.ImageColumns.LATITUDE, latitude);
        values.put(MediaStore.Images.ImageColumns.LONGITUDE, longitude);
        // The row goes in first, and the JPEG is then written through the resolver, so it lands at
        // the row's path.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        // A single solid colour, so any pixel of the photo can be compared with it.
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return ContentUris.parseId(uri);
    }

    /** An animated GIF of eight solid 64x48 frames, as FFmpeg writes one. */
    private long insertGif(String path, long taken) throws Exception {
        // The recorder writes to a file, so a temp file is used and its bytes are copied into the
        // store afterwards.
        File gif = File.createTempFile("party", ".gif");
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(gif, 64, 48)) {
            recorder.setFormat("gif");
            // GIF codec with the RGB8 pixel format, at 8 fps, so eight frames last one second.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_GIF);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_RGB8);
            recorder.setFrameRate(8);
            recorder.start();
            for (int i = 0; i < 8; i++) {
                // One 64x48 frame, three unsigned-byte channels per pixel.
                Frame frame = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
                ByteBuffer pixels = (ByteBuffer) frame.image[0];
                while (pixels.hasRemaining()) {
                    // Every byte of frame i is i * 32 (0, 32, ..., 224), so each frame is a
                    // different flat grey.
                    pixels.put((byte) (i * 32));
                }
                // The frame's bytes are given as BGR24.
                recorder.record(frame, avutil.AV_PIX_FMT_BGR24);
            }
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values(path, "image/gif", taken));
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(Files.readAllBytes(gif.toPath()));
        }
        return ContentUris.parseId(uri);
    }

    /** A video row; its bytes are only a stand-in, which the player shadow never decodes. */
    private long insertVideo(String path, long taken) throws IOException {
        ContentValues values = values(path, "video/mp4", taken);
        // A 5000 ms duration stored in the row.
        values.put(MediaStore.MediaColumns.DURATION, 5000);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(new byte[1024]);
        }
        return ContentUris.parseId(uri);
    }

    /**
     * Turns a path relative to external storage into a full DATA path. DATE_TAKEN is stored in
     * milliseconds and DATE_MODIFIED in seconds, so a taken time of 5000 ms gives 5 s.
     */
    private static ContentValues values(String path, String mime, long taken) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, taken / 1000);
        return values;
    }

    private int count(Uri uri) {
        try (Cursor rows = resolver.query(uri, null, null, null, null)) {
            // A null cursor, from an unknown path, counts as zero rows.
            return rows == null ? 0 : rows.getCount();
        }
    }

    private long lastId(Uri table) {
        // Sorting by _id descending puts the most recently inserted row first.
        try (Cursor rows = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, null, null, "_id DESC")) {
            rows.moveToFirst();
            return rows.getLong(0);
        }
    }

    private String data(Uri uri) {
        try (Cursor row = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The row's file path, or null when the URI matches no row.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** Room refuses the main thread. */
    private static AudioTagEntity audioTagOf(String photoPath) throws Exception {
        // get() blocks until the lookup finishes on the executor thread, which keeps the test's
        // order.
        return Executors.newSingleThreadExecutor()
                .submit(() -> CameraPlusUI.getPlatform().getAudioTagRepository().getAudioTag(photoPath)).get();
    }

    // ---- reading the screens ----

    private static <T extends ViewModel> T viewModel(FragmentActivity activity, Class<T> type) {
        // Returns the instance held in the activity's ViewModelStore, creating it when absent.
        return new ViewModelProvider(activity).get(type);
    }

    private static MediaItem awaitSelected(FragmentActivity gallery) {
        // -1 from selectedId means no item is selected yet.
        await("an item on screen", () -> selectedId(gallery) != -1);
        return viewModel(gallery, MediaViewerViewModel.class).getSelectedMediaItemInfo().getValue().getMediaItem();
    }

    private static long selectedId(FragmentActivity gallery) {
        MediaItemInfo info = viewModel(gallery, MediaViewerViewModel.class).getSelectedMediaItemInfo().getValue();
        return info == null ? -1 : info.getMediaItem().getId();
    }

    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /** Taps the item of the gallery's horizontal menu row that holds the wanted menu. */
    private static void tapMenu(FragmentActivity gallery, Predicate<CheckinMenu> wanted) {
        // The view model's list and the RecyclerView's adapter positions are taken to match one
        // for one.
        List<CheckinMenu> menus = viewModel(gallery, CheckinMenuHorizontalViewModel.class).getCheckinMenuItems().getValue();
        RecyclerView row = (RecyclerView) shown(gallery, R.id.checkinMenuRecyclerView);
        for (int i = 0; i < menus.size(); i++) {
            if (wanted.test(menus.get(i))) {
                int position = i;
                // The view holder may not be laid out yet, so the test waits for it before
                // clicking.
                await("menu item laid out", () -> row.findViewHolderForAdapterPosition(position) != null);
                row.findViewHolderForAdapterPosition(position).itemView.performClick();
                return;
            }
        }
        // Fails when the row holds no menu that matches.
        throw new AssertionError("no such menu");
    }

    private static TimeTravelCheckinMenu timeTravelMenu(CheckinMenuSheetViewModel sheet) {
        // Returns the first time-travel menu in the sheet, or null when there is none.
        for (CheckinMenu menu : sheet.getCheckinMenuItems().getValue()) {
            if (menu instanceof TimeTravelCheckinMenu) {
                return (TimeTravelCheckinMenu) menu;
            }
        }
        return null;
    }

    private static List<String> frameNames(CheckinMenu menu) {
        List<String> names = new ArrayList<>();
        // A null menu or a missing sheet gives an empty list, so await conditions that use it stay
        // false rather than throw.
        FrameSheet sheet = menu == null ? null : menu.getFrameSheet();
        if (sheet != null) {
            for (FrameGroup group : sheet.getGroups()) {
                for (FrameItem item : group.getFrameItems()) {
                    names.add(item.getName());
                }
            }
        }
        return names;
    }

    private static View albumCell(FragmentActivity albums, String name) {
        for (View view : all(albums.getWindow().getDecorView(), R.id.nameTextView)) {
            if (view.isShown() && name.contentEquals(((TextView) view).getText())) {
                View cell = view;
                // Walks up from the name label to the RecyclerView's direct child, which is the
                // clickable album cell.
                while (!(cell.getParent() instanceof RecyclerView)) {
                    cell = (View) cell.getParent();
                }
                return cell;
            }
        }
        return null;
    }

    /** The shown view with the id, or null. */
    private static View shown(Activity activity, int id) {
        // Depth-first, the first view with the id whose whole ancestry is visible.
        for (View view : all(activity.getWindow().getDecorView(), id)) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static View find(View root, int id) {
        // The first view with the id, whether it is visible or not.
        List<View> views = all(root, id);
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * Pre-order depth-first search of the view tree, returning every view with the id.
     */
    private static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The next started activity that opens the class, skipping others. */
    private Intent started(String className) {
        // Matches on the component's class name, so implicit intents without a component are
        // skipped.
        return started(intent -> intent.getComponent() != null
                && className.equals(intent.getComponent().getClassName()));
    }

    private Intent started(Predicate<Intent> wanted) {
        // Each call takes intents off the queue, so any intent skipped here is gone for later
        // calls too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (wanted.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> activity) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null
                    && activity.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        // Unlike started(), this fails at once when no matching activity was started for a result.
        throw new AssertionError(activity.getSimpleName() + " not started");
    }

    /** Waits for the share sheet (a chooser) and returns the intent it offers. */
    private Intent awaitShare(String action) {
        // A one-element array, because the lambda cannot assign to a local variable.
        Intent[] chooser = new Intent[1];
        // Each poll takes started intents off the queue until it finds a chooser.
        await("share sheet", () -> (chooser[0] = started(this::isChooser)) != null);
        Intent offered = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, offered.getAction());
        return offered;
    }

    private boolean isChooser(Intent intent) {
        return Intent.ACTION_CHOOSER.equals(intent.getAction());
    }

    private static boolean close(int expected, int actual) {
        // Each of red, green and blue must be within 15 of the expected value, and alpha is not
        // compared, e.g. expected green 125 and actual 138 passes.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    /** Pixels in the rectangle that are no longer the photo's green. */
    private static int changedPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int changed = 0;
        // Samples every fourth pixel in both directions, so 420..580 by 700..780 checks 40 x 20 =
        // 800 pixels.
        for (int x = left; x < right; x += 4) {
            for (int y = top; y < bottom; y += 4) {
                changed += close(GREEN, bitmap.getPixel(x, y)) ? 0 : 1;
            }
        }
        return changed;
    }

    private static void idle() {
        // A condition that is always true runs exactly one 50 ms step of the main looper.
        await("idle", () -> true);
    }

    /**
     * Runs the main looper, with its clock, until the condition holds: loads, saves and the backend
     * answer on other threads and hand their results to the main thread.
     */
    private static void await(String what, BooleanSupplier condition) {
        // A 30-second limit in real time, since the background work runs on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Moves the paused main looper's clock forward 50 ms and runs whatever falls due, such
            // as results posted from other threads or delayed tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The real sleep gives background threads time to finish and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
