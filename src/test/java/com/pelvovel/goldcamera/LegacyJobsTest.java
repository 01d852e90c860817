package com.pelvovel.goldcamera;

import static com.pelvovel.goldcamera.AppHost.drive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagEntity;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.ui.gallery.RecyclePagerAdapter;
import com.pelvovel.cameraplus.ui.gallery.ZoomImageView;
import com.pelvovel.goldcamera.activity.ActivityAlbums;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.activity.ActivityFrames;
import com.pelvovel.goldcamera.activity.ActivityGallery;
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.ar.MainActivity;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.context.SplashScreen;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerViewModel;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.gallery.MediaGridActivity;
import com.pelvovel.goldcamera.launchgallery.LaunchGalleryActivity;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.util.PhotoUtils;
import com.twitter.sdk.android.core.identity.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The legacy screens' jobs, each run from the screen a user reaches, on photos
 * put into the phone's MediaStore and the stand-in backend's places around Lisbon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyJobsTest {
    private static final String PLACE = "Riverside Café";
    private static final String PLACE_FRAME = "Riverside Morning";
    private static final String SAVED_DESCRIPTION = "Created by Camera+";

    private Application app;
    private Uri cameraPhoto;
    private Uri olderPhoto;
    private Uri tripPhoto;

    @BeforeClass
    public static void failOnCrashes() {
        AppHost.collectCrashes();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopHost() {
        AppHost.stop();
        AppHost.checkCrashes();
    }

    @Test
    public void albumsAndTheMediaGridPickThePhotoThePagerShows() throws Exception {
        pickTripsPhoto(openGallery());
        // Back on the pager, which now pages through the picked album at the picked photo.
        assertEquals(tripPhoto.toString(), ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri());
        assertEquals("Trips", ImageAlbumsUtils.getInstance().getCurrentBucketName());
    }

    // A page that leaves the pager is bound again for a page further on: the video's page comes back as a photo's.
    @Test
    public void aPhotoOnThePageAVideoHadCanStillBeZoomed() throws Exception {
        launchApp();
        addPhotos();
        addVideo(System.currentTimeMillis());
        ActivityGalleryPreview preview = Robolectric.buildActivity(ActivityGalleryPreview.class).setup().get();
        ViewPager pager = preview.findViewById(R.id.photoViewPager);
        assertTrue("pager", drive(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4
                && ((RecyclePagerAdapter<?>) pager.getAdapter()).getViewHolder(0) != null, 10000));
        RecyclePagerAdapter<?> pages = (RecyclePagerAdapter<?>) pager.getAdapter();
        // The newest item, the video, is the first page; the user pages on to the oldest photo.
        Object videoPage = pages.getViewHolder(0);
        for (int page = 1; page <= 3; page++) {
            pager.setCurrentItem(page);
        }
        assertSame(videoPage, pages.getViewHolder(3));

        ZoomImageView photo = pages.getViewHolder(3).itemView.findViewById(R.id.imageView);
        assertTrue("photo shown", drive(() -> photo.getDrawable() != null && photo.getWidth() > 0, 10000));
        doubleTap(photo);
        assertEquals("zoom after a double tap", 3f, photo.getCurrentZoom(), 0.01f);
    }

    // The gallery's hidden button: five quick taps mail today's log, which the mail app reads through the file provider.
    @Test
    public void fiveTapsOnTheHiddenButtonMailTheLogThroughTheFileProvider() throws Exception {
        ActivityGalleryPreview preview = openGallery().get();
        shadowOf(app).clearNextStartedActivities();
        for (int tap = 0; tap < 5; tap++) {
            click(preview, R.id.sendLogsButton);
        }
        assertTrue("chooser", drive(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelvovel.hdcam.fileprovider", attachment.getAuthority());
        assertTrue("read grant", (mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // The album's grid, opened as its callers open it, with the selector on as the time-travel intro sets it.
    @Test
    public void theAlbumGridShowsItsPhotosAndOpensThePreviewOnTheTappedOne() throws Exception {
        launchApp();
        addPhotos();
        GoldCamera.getInstance().getAppState().setShowGallerySelector(true);
        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class,
                new Intent(app, ActivityGallery.class).putExtra("bucketName", "Camera")).setup().get();
        GridView grid = gallery.findViewById(R.id.gridViewGallery);
        assertTrue("grid", drive(() -> grid.getChildCount() == 2, 10000));

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(ActivityGalleryPreview.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Camera", ImageAlbumsUtils.getInstance().getCurrentBucketName());
        assertEquals(2, ImageAlbumsUtils.getInstance().getListImages().size());
        assertEquals(ImageAlbumsUtils.getInstance().getListImages().get(1).getUri(),
                ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri());
    }

    @Test
    public void aFrameIsAppliedToAGalleryPhotoAndSavedAsANewPhoto() throws Exception {
        ActivityFrames frames = saveWithPlaceFrame(openGallery().get());
        assertTrue("saved", drive(frames::isFinishing, 30000));

        ImageAlbumsUtils.GalleryPhoto saved = ImageAlbumsUtils.getInstance().getListImages().get(0);
        assertEquals(SAVED_DESCRIPTION, saved.getDescription());
        assertEquals("Photo saved to gallery", ShadowToast.getTextOfLatestToast());
        assertFramedCopy(Uri.parse(saved.getUri()));
    }

    // The save closes the frames screen whichever album the photo was picked from, not only the camera's.
    @Test
    public void aFramedPhotoFromTheTripsAlbumIsSavedAndTheFramesScreenCloses() throws Exception {
        ActivityController<ActivityGalleryPreview> preview = openGallery();
        pickTripsPhoto(preview);

        ActivityFrames frames = saveWithPlaceFrame(preview.get());
        assertTrue("saved", drive(frames::isFinishing, 30000));
        assertEquals("Photo saved to gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareSheetHandsThePhotoToOtherAppsAndTwitterAsksToSignIn() throws Exception {
        installApp("com.example.mail", "message/rfc822");
        installApp("com.example.messages", "image/*");
        ActivityGalleryPreview preview = openGallery().get();
        Bitmap photo = decode(Uri.parse(ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri()));

        Intent more = share(preview, R.id.shareMoreTextView);
        assertEquals("image/*", more.getType());
        Uri shared = more.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelvovel.hdcam.fileprovider", shared.getAuthority());
        // The watermarked copy the other app reads, as big as the photo.
        File[] copies = new File(preview.getFilesDir(), "temp").listFiles();
        assertEquals(1, copies.length);
        Bitmap copy = BitmapFactory.decodeFile(copies[0].getPath());
        assertEquals(photo.getWidth(), copy.getWidth());
        assertEquals(photo.getHeight(), copy.getHeight());

        assertEquals("message/rfc822", share(preview, R.id.shareEmailTextView).getType());
        assertEquals("image/*", share(preview, R.id.shareMessageTextView).getType());

        // Twitter photos go through its composer, after a sign-in; the user is signed out and leaves it,
        // which ends the share.
        ShadowActivity shadow = shadowOf(preview);
        while (shadow.getNextStartedActivityForResult() != null) {
            // The choosers above.
        }
        click(preview, R.id.shareButton);
        click(preview, R.id.shareTwitterTextView);
        assertTrue("sign-in", drive(() -> shadow.peekNextStartedActivityForResult() != null, 10000));
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        shadow.receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void anAudioTagIsRecordedOntoAPhotoPickedInTheGrid() throws Exception {
        MediaGridActivity grid = openMediaGrid(openGallery().get());
        click(grid, R.id.button_mediagrid_select);
        gridItem(grid, 0).performClick();
        pressRecord(grid);
        recordUntilSaved(grid);

        // The newest photo is the grid's first; its tag is in the app's table and its EXIF.
        String photoPath = PhotoUtils.loadPhoto(app, cameraPhoto).getRealPath();
        AudioTagEntity tag = audioTagOf(cameraPhoto);
        assertNotNull(tag);
        assertTrue(new File(tag.getPath()).exists());
        ExifMetadata exif = ExifMetadata.deserialize(
                new ExifInterface(photoPath).getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertEquals(tag.getPath(), exif.getAudioTagContentPath());
    }

    // The microphone was refused before; the recorder asks for it and the user allows it in the system dialog.
    @Test
    public void anAudioTagIsRecordedOnceTheMicrophoneIsAllowedWhenTheRecorderAsks() throws Exception {
        ActivityGalleryPreview preview = openGallery().get();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MediaGridActivity grid = openMediaGrid(preview);
        click(grid, R.id.button_mediagrid_select);
        gridItem(grid, 0).performClick();
        pressRecord(grid);

        ShadowActivity.PermissionsRequest asked = shadowOf(grid).getLastRequestedPermission();
        assertNotNull("microphone asked for", asked);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        grid.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        recordUntilSaved(grid);
        assertNotNull(audioTagOf(cameraPhoto));
    }

    // A selection the user cancelled is not carried into the next one.
    @Test
    public void aCancelledSelectionIsNotTaggedWithTheNextSelectionsRecording() throws Exception {
        MediaGridActivity grid = openMediaGrid(openGallery().get());
        click(grid, R.id.button_mediagrid_select);
        gridItem(grid, 0).performClick();
        // Select reads Cancel now; the user cancels, then selects again and ticks another photo.
        click(grid, R.id.button_mediagrid_select);
        click(grid, R.id.button_mediagrid_select);
        gridItem(grid, 1).performClick();
        pressRecord(grid);
        recordUntilSaved(grid);

        // The grid's second photo is the older one in the camera album.
        assertNotNull(audioTagOf(olderPhoto));
        assertNull("the cancelled photo is tagged too", audioTagOf(cameraPhoto));
    }

    @Test
    public void aPhotoHandedInByAnotherAppIsFramedAtAPlaceAndSaved() throws Exception {
        launchApp();
        addPhotos();
        LaunchGalleryActivity launch = framePhotoHandedIn(cameraPhoto);
        int before = photoCount();
        click(launch, R.id.button_launchgallery_save);
        assertTrue("saved", drive(() -> "Photo saved to gallery".equals(ShadowToast.getTextOfLatestToast()), 30000));

        assertEquals(before + 1, photoCount());
        Uri saved = newestPhoto();
        assertEquals(SAVED_DESCRIPTION, PhotoUtils.loadPhoto(app, saved).getDescription());
        assertFramedCopy(saved);
    }

    // MediaStore lists the photo, but its file's bytes are not an image: there is nothing to frame.
    @Test
    public void saveDoesNothingForAHandedInPhotoWhoseFileIsNoImage() throws Exception {
        launchApp();
        addPhotos();
        Files.write(Paths.get(PhotoUtils.loadPhoto(app, cameraPhoto).getRealPath()),
                "not a photo".getBytes(StandardCharsets.US_ASCII));
        LaunchGalleryActivity launch = framePhotoHandedIn(cameraPhoto);
        int before = photoCount();
        click(launch, R.id.button_launchgallery_save);
        // Longer than a save takes: neither a new photo nor a crash on the app's worker thread.
        drive(() -> !AppHost.crashes.isEmpty(), 10000);
        assertEquals(before, photoCount());
    }

    @Test
    public void theArCameraSavesWhatItShowsAsAPhotoTaggedWithItsLens() throws Exception {
        launchApp();
        Intent arIntent = new Intent(app, MainActivity.class).putExtra("topPanelHeight", 120).putExtra("bottomPanelHeight", 200);
        MainActivity ar = Robolectric.buildActivity(MainActivity.class, arIntent).setup().get();
        Object grabber = AppHost.field(ar, "cameraGrabber");
        assertTrue("AR camera", drive(() -> field(grabber, "camera") != null && field(grabber, "frameReceiver") != null, 10000));
        // The front lens delivers a frame of its scene, as the phone's camera would.
        shadowOf((Camera) field(grabber, "camera")).invokePreviewCallback(nv21Scene(640, 480));

        click(ar, R.id.captureButton);
        // Saved, then tagged with the lens on screen.
        assertTrue("saved", drive(() -> photoCount() == 1 && "Party Mask".equals(frameNameOf(newestPhoto())), 20000));
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        assertNotNull(decode(newestPhoto()));
    }

    // ---- the user's part

    /**
     * Starts the app from its launcher: SplashScreen sets the credentials and opens the camera, where
     * the app checks in at the phone's location (its session settles with it) before the user goes
     * on to another screen.
     */
    private void launchApp() throws Exception {
        AppHost.start();
        Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Robolectric.buildActivity(ActivityCamera.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue("check-in at the phone's location", drive(() -> {
            Checkin checkin = GoldCamera.getInstance().getPlatform().getCheckinController().getCheckin().getValue();
            return checkin != null && checkin.getGeoLocation() != null && checkin.getGeoLocation().isLocationSet();
        }, 30000));
    }

    /** Two albums in the gallery: Camera with two photos, Trips with one. */
    private void addPhotos() throws Exception {
        long day = 24 * 3600 * 1000L;
        tripPhoto = addPhoto("Pictures/Trips", "trip.jpg", System.currentTimeMillis() - 3 * day, Color.rgb(200, 120, 40));
        olderPhoto = addPhoto("DCIM/Camera", "older.jpg", System.currentTimeMillis() - 2 * day, Color.rgb(40, 120, 200));
        cameraPhoto = addPhoto("DCIM/Camera", "newest.jpg", System.currentTimeMillis() - day, Color.rgb(60, 160, 90));
    }

    /** The legacy gallery pager over the whole timeline, once it shows its pages. */
    private ActivityController<ActivityGalleryPreview> openGallery() throws Exception {
        launchApp();
        addPhotos();
        ActivityController<ActivityGalleryPreview> preview = Robolectric.buildActivity(ActivityGalleryPreview.class).setup();
        ViewPager pager = preview.get().findViewById(R.id.photoViewPager);
        assertTrue("pager", drive(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3, 10000));
        assertEquals(cameraPhoto.toString(), ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri());
        return preview;
    }

    /** Albums -> "Trips" -> its only photo; the pager is back, paging through that album. */
    private void pickTripsPhoto(ActivityController<ActivityGalleryPreview> preview) {
        click(preview.get(), R.id.moreButton);
        ActivityAlbums albums = next(ActivityAlbums.class);
        RecyclerView albumList = albums.findViewById(R.id.recyclerViewAlbums);
        assertTrue("albums", drive(() -> albumList.getChildCount() == 2, 10000));
        assertEquals("(2)", albumCount(albumList, "Camera"));
        assertEquals("(1)", albumCount(albumList, "Trips"));
        album(albumList, "Trips").findViewById(R.id.card_view).performClick();
        assertTrue(albums.isFinishing());

        MediaGridActivity grid = next(MediaGridActivity.class);
        RecyclerView gridList = grid.findViewById(R.id.recyclerview_mediagrid_list);
        assertTrue("grid", drive(() -> gridList.getChildCount() == 1, 10000));
        gridList.getChildAt(0).performClick();
        assertTrue(grid.isFinishing());

        preview.pause().resume();
        ViewPager pager = preview.get().findViewById(R.id.photoViewPager);
        assertTrue("pager", drive(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1, 10000));
    }

    /** The pager's media grid over the whole timeline, newest photo first, once it shows all three. */
    private MediaGridActivity openMediaGrid(ActivityGalleryPreview preview) {
        click(preview, R.id.albumButton);
        MediaGridActivity grid = next(MediaGridActivity.class);
        RecyclerView gridList = grid.findViewById(R.id.recyclerview_mediagrid_list);
        assertTrue("grid", drive(() -> gridList.getChildCount() == 3, 10000));
        return grid;
    }

    /** The grid's item at the index, newest first. */
    private static View gridItem(MediaGridActivity grid, int index) {
        return ((RecyclerView) grid.findViewById(R.id.recyclerview_mediagrid_list)).getChildAt(index);
    }

    /** Opens the grid's recorder on the selected photos and presses its record button. */
    private static void pressRecord(MediaGridActivity grid) {
        click(grid, R.id.imagebutton_mediagrid_recordaudiotag);
        assertTrue("recorder", drive(() -> grid.findViewById(R.id.imagebutton_mediagridrecord_record) != null, 5000));
        click(grid, R.id.imagebutton_mediagridrecord_record);
    }

    /** Once the grid's recorder runs, the user speaks a moment and stops it; the tag is saved. */
    private static void recordUntilSaved(MediaGridActivity grid) {
        View stop = grid.findViewById(R.id.imagebutton_mediagridrecord_stop);
        assertTrue("recording", drive(() -> stop.getVisibility() == View.VISIBLE, 10000));
        drive(() -> false, 1500);
        click(grid, R.id.imagebutton_mediagridrecord_stop);
        assertTrue("tag saved", drive(() -> "Audio tag saved".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** Opens the check-in menu on the pager's photo, picks the place's frame and saves the framed copy. */
    private ActivityFrames saveWithPlaceFrame(ActivityGalleryPreview preview) {
        click(preview, R.id.filterButton);
        pickPlace(preview);
        ActivityFrames frames = next(ActivityFrames.class);
        FramePagerViewModel pager = viewModel(frames, GalleryFramePagerViewModel.class);
        assertTrue("frame page", drive(() -> isPlaceFrame(pager.getCurrentPage().getValue()), 30000));
        click(frames, R.id.buttonSave);
        return frames;
    }

    /** Another app hands the photo in; the user opens the check-in menu and picks the place's frame. */
    private LaunchGalleryActivity framePhotoHandedIn(Uri photo) {
        Intent handedIn = new Intent(app, LaunchGalleryActivity.class).putExtra("photoUri", photo.toString());
        LaunchGalleryActivity launch = Robolectric.buildActivity(LaunchGalleryActivity.class, handedIn).setup().get();
        click(launch, R.id.imagebutton_launchgallery_filter);
        pickPlace(launch);
        FramePagerViewModel pager = viewModel(launch, FramePagerViewModel.class);
        assertTrue("frame page", drive(() -> isPlaceFrame(pager.getCurrentPage().getValue()), 30000));
        return launch;
    }

    /** Picks the place in the open check-in menu once the photo's check-in lists it. */
    private void pickPlace(Activity screen) {
        GalleryCheckinViewModel checkin = viewModel(screen, GalleryCheckinViewModel.class);
        assertTrue("places " + titles(checkin), drive(() -> placeIndex(checkin) >= 0, 30000));
        // The user reads the menu a moment, while the screen loads the frames it opened with.
        drive(() -> false, 3000);
        ListView menu = screen.findViewById(R.id.menuListView);
        // Row 0 is the header; place n is row n + 1.
        int row = placeIndex(checkin) + 1;
        menu.performItemClick(null, row, row);
    }

    private static List<String> titles(GalleryCheckinViewModel checkin) {
        List<String> titles = new ArrayList<>();
        for (CheckinMenuCell cell : checkin.getCells().getValue() == null ? new ArrayList<CheckinMenuCell>()
                : checkin.getCells().getValue()) {
            titles.add(cell.isPlaceholder() ? "-" : cell.getTitle());
        }
        return titles;
    }

    private static int placeIndex(GalleryCheckinViewModel checkin) {
        List<CheckinMenuCell> cells = checkin.getCells().getValue();
        for (int i = 0; cells != null && i < cells.size(); i++) {
            if (!cells.get(i).isPlaceholder() && PLACE.equals(cells.get(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private Intent share(ActivityGalleryPreview preview, int button) {
        click(preview, R.id.shareButton);
        click(preview, button);
        assertTrue("chooser", drive(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
    }

    /** Two quick taps on the middle of the view. */
    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (long down : new long[] {now, now + 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private <T extends Activity> T next(Class<T> screen) {
        assertTrue(screen.getSimpleName(), drive(() -> {
            Intent intent = shadowOf(app).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null
                    && screen.getName().equals(intent.getComponent().getClassName());
        }, 30000));
        return Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static <T extends ViewModel> T viewModel(Activity screen, Class<T> type) {
        return new ViewModelProvider((FragmentActivity) screen).get(type);
    }

    /** The place's frame is the page on screen. */
    private static boolean isPlaceFrame(FramePage page) {
        return page != null && page.getFrameType() == FramePage.FrameType.IMAGE
                && PLACE_FRAME.equals(page.getFrame().getFrameInfo().getName());
    }

    private static View album(RecyclerView albums, String name) {
        for (int i = 0; i < albums.getChildCount(); i++) {
            View item = albums.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.textViewAlbumName)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no album " + name);
    }

    private static String albumCount(RecyclerView albums, String name) {
        return ((TextView) album(albums, name).findViewById(R.id.textViewAlbumCount)).getText().toString();
    }

    /** Another app on the phone that takes ACTION_SEND of the type. */
    private void installApp(String packageName, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    // ---- checks

    /** A 1080x1440 copy of the picked photo with the place's frame over it, named in its EXIF. */
    private void assertFramedCopy(Uri saved) throws Exception {
        Bitmap framed = decode(saved);
        assertEquals(1080, framed.getWidth());
        assertEquals(1440, framed.getHeight());
        assertEquals(PLACE_FRAME, frameNameOf(saved));
    }

    private String frameNameOf(Uri photo) {
        try {
            ExifMetadata metadata = ExifMetadata.deserialize(new ExifInterface(PhotoUtils.loadPhoto(app, photo)
                    .getRealPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));
            return metadata == null ? null : metadata.getFrameName();
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(Uri photo) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(photo)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(bitmap);
            return bitmap;
        }
    }

    /** The photo's tag in the app's table, read off the main thread as the app reads it. */
    private AudioTagEntity audioTagOf(Uri photo) throws Exception {
        String photoPath = PhotoUtils.loadPhoto(app, photo).getRealPath();
        return Executors.newSingleThreadExecutor().submit(() -> new AudioTagRepository(app).getAudioTag(photoPath)).get();
    }

    private int photoCount() {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private Uri newestPhoto() {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media._ID + " DESC")) {
            assertTrue(cursor.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        }
    }

    private static Object field(Object owner, String name) {
        try {
            return AppHost.field(owner, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the phone's part

    /** A photo taken by the river in Lisbon, in its album folder and in MediaStore. */
    private Uri addPhoto(String folder, String name, long taken, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawCircle(300, 400, 150, paint);
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setLatLong(AppHost.LATITUDE, AppHost.LONGITUDE);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(taken));
        exif.saveAttributes();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, taken / 1000);
        values.put(MediaStore.MediaColumns.WIDTH, 600);
        values.put(MediaStore.MediaColumns.HEIGHT, 800);
        values.put(MediaStore.Images.ImageColumns.LATITUDE, AppHost.LATITUDE);
        values.put(MediaStore.Images.ImageColumns.LONGITUDE, AppHost.LONGITUDE);
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A clip in the camera's album, in MediaStore's videos: the pager gives it a play button and no zoom. */
    private void addVideo(long taken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4").getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, taken / 1000);
        values.put(MediaStore.MediaColumns.DURATION, 3000);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A camera frame in NV21: light at the top, dark at the bottom, in a reddish tint. */
    private static byte[] nv21Scene(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (220 - y * 160 / height);
            }
        }
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) 170;
            frame[i + 1] = (byte) 110;
        }
        return frame;
    }

    /**
     * The phone's MediaStore as far as the legacy screens use it: the Images, Video and Audio
     * collections with their files in shared storage, queried with the screens' own selections
     * (bucket filters, grouping by album) and sort orders.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private static final String[] COLLECTIONS = {"images", "video", "audio"};
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String collection : COLLECTIONS) {
                db.execSQL("CREATE TABLE " + collection + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " datetaken INTEGER, date_modified INTEGER, orientation INTEGER, _size INTEGER, width INTEGER,"
                        + " height INTEGER, description TEXT, latitude REAL, longitude REAL, duration INTEGER)");
            }
            return true;
        }

        /** content://media/VOLUME/images|video|audio/media[/ID]; other tables (thumbnails) are not kept. */
        private static String collection(Uri uri) {
            List<String> path = uri.getPathSegments();
            return path.size() >= 3 && "media".equals(path.get(2)) ? path.get(1) : null;
        }

        private static String id(Uri uri) {
            return uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String collection = collection(uri);
            ContentValues row = new ContentValues(values);
            if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
                // A new item without a path goes to the collection's standard folder.
                String dir = "audio".equals(collection) ? Environment.DIRECTORY_MUSIC
                        : "video".equals(collection) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
                String name = row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)
                        ? row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) : System.nanoTime() + ".bin";
                row.put(MediaStore.MediaColumns.DATA,
                        new File(Environment.getExternalStoragePublicDirectory(dir), name).getPath());
            }
            File parent = new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile();
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
            row.put(MediaStore.MediaColumns.BUCKET_ID, parent.getPath().hashCode());
            return ContentUris.withAppendedId(uri, db.insert(collection, null, row));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String collection = collection(uri);
            if (collection == null) {
                return null;
            }
            // Written out rather than through db.query, so that a selection carrying its own
            // GROUP BY (as the album list's does) reads as it does on a phone.
            String id = id(uri);
            List<String> bound = new ArrayList<>();
            if (id != null) {
                bound.add(id);
            }
            if (args != null) {
                bound.addAll(Arrays.asList(args));
            }
            String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + collection
                    + " WHERE " + (id != null ? "_id = ? AND " : "") + "(" + (selection == null ? "1" : selection) + ")"
                    + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
            return db.rawQuery(sql, bound.toArray(new String[0]));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (row == null || !row.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                File file = new File(row.getString(0));
                file.getParentFile().mkdirs();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                return row != null && row.moveToFirst() ? row.getString(0) : null;
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(collection(uri), values, "_id = ?", new String[] {id(uri)});
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.DATA}, selection, args, null)) {
                while (row != null && row.moveToNext()) {
                    new File(row.getString(0)).delete();
                }
            }
            return id(uri) != null ? db.delete(collection(uri), "_id = ?", new String[] {id(uri)}) : 0;
        }
    }
}
