/*
 * Builds one themed AppCompat activity before each test and clones its layout inflater, adding a
 * factory that turns each static fragment tag into an empty FrameLayout and records the tag's
 * class name by id in fragmentTags. Every inflating test goes through that inflater. The
 * app-layout test cleans fragmentTags for each layout, inflates it, and hands every "id=Type"
 * entry to check, which reads the recorded names back to judge fragment entries. All problems are
 * gathered into one failure message. resId turns names into resource ids and fails the test
 * outright for a name the app does not define.
 */
package com.pelvovel.goldcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelvovel.goldcamera.root.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every layout inflates with an AppCompat theme and holds each view the code looks up, of the type
 * the code casts it to. The ui layouts are checked through their own binding classes; the app
 * layouts against a table taken from the code. Static fragment tags are checked for their class
 * instead of being started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    /**
     * Each name is wrapped into a class name by prefixing
     * "com.pelvovel.cameraplus.ui.databinding.ComLivUi" and appending "Binding", so "ItemAlbum"
     * loads ComLivUiItemAlbumBinding; every such class must have a static inflate(LayoutInflater).
     */
    private static final String[] UI_BINDINGS = {
            "ActivityGalleryList", "ActivityGalleryViewer", "DialogColorPicker", "FragmentAlbum",
            "FragmentAudioTag", "FragmentAudioTagRecord", "FragmentAudioTagSettings",
            "FragmentCheckInSheet", "FragmentCheckinMenuHorizontal", "FragmentDateStamp",
            "FragmentGalleryEditBottom", "FragmentGalleryEditTop", "FragmentGalleryList",
            "FragmentGalleryPreviewBottom", "FragmentGalleryPreviewTop", "FragmentGalleryViewer",
            "FragmentMediaViewer", "FragmentOverlay", "FragmentSearch", "FragmentThumbnailMenu",
            "FragmentThumbnailRibbon", "GalleryMediaItem", "ItemAlbum", "ItemAlbumWide",
            "ItemCheckinMenu", "ItemGalleryList", "ItemMediaHorizontal", "ItemSearchSuggestion",
            "ItemSearchSuggestionHeader", "ThumbnailMenuHeader", "ThumbnailMenuItem",
            "ThumbnailRibbonHeader", "ThumbnailRibbonItem"};

    // layout: id=Type ... ; short names are android.widget / android.view, "frag:" a static
    // <fragment> of that class.
    private static final String APP_LAYOUTS = """
            activity_albums: recyclerViewAlbums=androidx.recyclerview.widget.RecyclerView
            activity_ar: imgButtonClose=ImageButton cameraTopPanel=RelativeLayout imgVideoTimer=TextView imgButtonStopVideo=ImageView linearLayoutCameraBottomSettings=LinearLayout linearLayoutHint=LinearLayout textViewHint=TextView surface=SurfaceView captureButton=ImageButton recordButton=ImageButton switchCamera=ImageButton
            activity_camera: topBarFragment=frag:com.pelvovel.goldcamera.cameratopbar.TopBarFragment bottomBarFragment=frag:com.pelvovel.goldcamera.camerabottombar.BottomBarFragment frameLayoutCameraPreview=FrameLayout textSwitcherCameraTimer=TextSwitcher drawingViewCameraUtil=com.pelvovel.goldcamera.components.DrawingView imgVideoTimer=TextView autofitsurfaceview_camera_preview=com.pelvovel.goldcamera.camera.AutoFitSurfaceView recordingBlockingView=View switchBlockingView=View thumbnailRibbonFragmentContainer=ViewGroup checkinMenuHorizontalContainer=ViewGroup toggleRibbonButton=ImageButton onboardingFragmentContainer=ViewGroup overlayContainer=ViewGroup
            activity_frames: button_frames_stamp=ImageButton imageview_frames_date_stamp=ImageView imageViewRaw=com.pelvovel.cameraplus.ui.gallery.ZoomImageView buttonCancel=Button buttonSave=Button fragment_frames_pager=frag:com.pelvovel.goldcamera.gallery.GalleryFramePagerFragment
            activity_gallery: toggleRibbonButton=ImageButton stopRecordButton=ImageButton thumbnailRibbonFragmentContainer=ViewGroup checkinMenuHorizontalContainer=ViewGroup audioTagFragmentContainer=ViewGroup progressFragmentContainer=ViewGroup touchBlocker=View topContainer=ViewGroup overlayContainer=ViewGroup bottomContainer=ViewGroup sendLogsButton=View mediaViewerContainer=ViewGroup checkinSheetContainer=ViewGroup dateStampContainer=ViewGroup
            activity_gallery_preview: galleryFragment=frag:com.pelvovel.goldcamera.gallery.GalleryFragment blockingView=View shareDialogFragment=frag:com.pelvovel.goldcamera.share.ShareDialogFragment galleryCheckinFragment=frag:com.pelvovel.goldcamera.gallery.GalleryCheckinFragment
            activity_intro: container_intro_fragment=ViewGroup
            activity_launchgallery: container_launchgallery_topbar=View container_launchgallery_bottombar=View imagebutton_launchgallery_share=ImageButton imagebutton_launchgallery_settings=ImageButton imagebutton_launchgallery_open=ImageButton imagebutton_launchgallery_filter=View view_launchgallery_blocker=View imageview_launchgallery_photo=ImageView button_launchgallery_save=Button container_launchgallery_filter=View container_launchgallery_share=View textview_launchgallery_filter=TextView fragment_launchgallery_share=frag:com.pelvovel.goldcamera.share.ShareDialogFragment fragment_launchgallery_framepager=frag:com.pelvovel.goldcamera.framepager.FramePagerFragment fragment_launchgallery_checkin=frag:com.pelvovel.goldcamera.gallery.GalleryCheckinFragment
            activity_mediagrid: container_mediagrid_record=ViewGroup recyclerview_mediagrid_list=androidx.recyclerview.widget.RecyclerView imagebutton_mediagrid_back=ImageButton imagebutton_mediagrid_recordaudiotag=ImageButton button_mediagrid_select=Button
            activity_privacy_policy: img_ic_back=ImageView textview_privacy_policy=TextView textview_terms_conditions=TextView textview_headerText=TextView textview_version_details=TextView webView=android.webkit.WebView watermarkSwitch=Switch smartSearchSwitch=Switch
            activity_video_player: video_view=VideoView videoFrameLayout=FrameLayout
            audio_tag_settings_dialog: textview_audiotag_settings_record=TextView textview_audiotag_settings_delete=TextView
            camera_bottom_bar: galleryButton=ImageButton galleryFeatureDot=ImageView group_bottombar_launchviews=androidx.constraintlayout.widget.Group group_bottombar_defaultviews=androidx.constraintlayout.widget.Group imagebutton_bottombar_gallery=ImageButton imageview_bottombar_galleryfeaturedot=ImageView imagebutton_bottombar_cameramode=ImageButton imagebutton_bottombar_videomode=ImageButton imagebutton_bottombar_gifmode=ImageButton toggleButton=ImageButton cameraButton=ImageButton galleryContainer=View container_bottombar_gallery=View boomerangButton=ImageButton resetGIFButton=ImageButton circularProgressBar=com.mikhaellopez.circularprogressbar.CircularProgressBar
            camera_top_bar: flashButton=ImageButton imagebutton_topbar_launchflash=ImageButton timerButton=ImageButton hdrButton=ImageButton settingsButton=ImageButton imagebutton_topbar_launchcameratoggle=ImageButton effectButton=ImageButton modeButton=ImageButton imagebutton_topbar_launchsettings=ImageButton imagebutton_topbar_open=ImageButton textview_topbar_title=TextView
            checkin_menu: menuContainer=View closeButton=ImageView imagebutton_checkinmenu_exit=ImageButton menuListView=ListView alertBox=View alertTitleTextView=TextView alertDescriptionTextView=TextView
            checkin_menu_bottom: menuListView=ListView alertBox=View alertTitleTextView=TextView alertDescriptionTextView=TextView foursquareDividerView=View foursquareImageView=ImageView
            checkin_menu_header: globalPoiTextView=TextView
            empty_page:
            fragment_audiotag: imagebutton_audiotag_toggle=ImageButton textview_audiotag_duration=TextView imagebutton_audiotag_settings=ImageButton
            fragment_cameraplus_intro: backgroundImageView=ImageView tosTextView=TextView modalContainer=View acceptButton=View cancelButton=Button
            fragment_gallery_view_page: imageButtonVideoPlay=ImageButton imageView=com.pelvovel.cameraplus.ui.gallery.ZoomImageView
            fragment_gif_picker: shareGifTextView=TextView shareVideoTextView=TextView
            fragment_livestickers_intro: imageview_intro_background=ImageView container_intro_modal=View textview_intro_description=TextView textview_intro_tos=TextView button_intro_accept=View
            fragment_mediagrid_record: container_mediagridrecord_audiotag=ViewGroup recyclerview_mediagridrecord_list=androidx.recyclerview.widget.RecyclerView imagebutton_mediagridrecord_record=ImageButton imagebutton_mediagridrecord_stop=ImageButton
            fragment_progress: textView=TextView progressBar=ProgressBar
            fragment_thumbnail_gallery: thumbnailMenuFragmentContainer=ViewGroup alertTitleTextView=TextView alertDescriptionTextView=TextView alertBox=View
            frame_page: frameImageView=ImageView motionView=com.pelvovel.goldcamera.components.MotionView
            frame_pager: frameRecyclerView=androidx.recyclerview.widget.RecyclerView topMask=View bottomMask=View cameraSpace=View
            frame_pager_ar:
            gallery: filterButtonContainer=ViewGroup backButton=ImageButton albumButton=ImageButton moreButton=ImageButton filterButton=ImageButton badgeTextView=TextView shareButton=ImageButton editButton=ImageButton deleteButton=ImageButton topBar=View bottomBar=View photoViewPager=androidx.viewpager.widget.ViewPager sendLogsButton=Button timeTravelFeatureDot=ImageView audioTagButton=ImageButton group_gallery_launch=androidx.constraintlayout.widget.Group imagebutton_gallery_launchmore=ImageButton imagebutton_gallery_settings=ImageButton textview_gallery_filter=TextView textview_gallery_title=TextView audioTagContainer=View durationTextView=TextView audioTagToggleButton=ImageButton stopRecordButton=ImageButton settingsButton=ImageButton
            gallery_checkin_menu: menuContainer=View closeButton=ImageView imagebutton_checkinmenu_exit=ImageButton menuListView=ListView alertBox=View alertTitleTextView=TextView alertDescriptionTextView=TextView locationTextView=TextView dateTimeTextView=TextView toggleSwitch=Switch toggleTextView=TextView timeTravelFeatureDot=ImageView
            item_album: imageViewAlbumPreview=ImageView textViewAlbumName=TextView textViewAlbumCount=TextView card_view=androidx.cardview.widget.CardView
            item_mediagrid_media: imageview_item_media=ImageView imageview_item_audiotag=ImageView checkbox_item_select=CheckBox textview_item_duration=TextView
            item_mediagridrecord_media: imageview_item_media=ImageView imageview_item_audiotag=ImageView checkbox_item_select=CheckBox
            layout_activity_gallery: gridViewGallery=GridView
            popupwindow_settings: textview_settings_version=TextView button_settings_privacy=View button_settings_terms=View button_settings_permissions=View button_settings_feedback=View
            share_dialog: shareFacebookTextView=TextView shareTwitterTextView=TextView shareInstagramTextView=TextView shareSnapchatTextView=TextView shareEmailTextView=TextView shareMessageTextView=TextView shareMoreTextView=TextView progressFragmentContainer=ViewGroup
            tooltip_gif_record_hint_view:
            """;

    /**
     * Started with the app theme; it supplies resources, drawables, the package name and the
     * dialog's host.
     */
    private AppCompatActivity activity;
    /**
     * Clone of the activity's inflater carrying the fragment-tag factory; every inflating test
     * uses it rather than the activity's own inflater.
     */
    private LayoutInflater inflater;
    /** Class names of the static fragment tags met while inflating, by view id. */
    private final Map<Integer, String> fragmentTags = new HashMap<>();

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh activity, inflater and
     * empty fragmentTags.
     */
    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the not yet created activity, so onCreate and every later inflation
        // use it rather than the default theme.
        controller.get().setTheme(R.style.AppTheme);
        // setup() runs the activity through create, start and resume, so it has a window and can
        // show a dialog.
        activity = controller.setup().get();
        // The activity's inflater, as fragments use it (FragmentContainerView needs its factory).
        // A <fragment> tag becomes an empty frame that keeps the tag's id, so the rest of the
        // layout inflates without starting the fragment.
        inflater = activity.getLayoutInflater().cloneInContext(activity);
        // On a clone that already carries a factory, the new one is merged ahead of it: it is
        // asked first, and a null return falls through to the existing factory.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                // Any other tag returns null, so the earlier factory or the inflater itself
                // creates the view as usual.
                if (!name.equals("fragment")) {
                    return null;
                }
                // The frame is built with the themed context the inflater passes in, just as a
                // real view would be.
                View frame = new FrameLayout(ctx);
                // Without an android:id the frame gets NO_ID, so fragmentTags stores the class
                // under -1 and no id lookup in check can match it.
                frame.setId(attrs.getAttributeResourceValue(
                        "http://schemas.android.com/apk/res/android", "id", View.NO_ID));
                // getAttributeValue returns null when the tag has no android:name, so a tag naming
                // its class another way records null and check reports it as not a fragment of the
                // expected class.
                fragmentTags.put(frame.getId(), attrs.getAttributeValue(
                        "http://schemas.android.com/apk/res/android", "name"));
                return frame;
            }

            @Override
            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                // The older entry point, called without a parent, is routed to the same code, so
                // fragment tags are swapped whichever method the inflater calls.
                return onCreateView(null, name, ctx, attrs);
            }
        });
    }

    @Test
    public void uiLayoutsBindAllTheirViews() throws Exception {
        // A missing binding class or inflate method throws out of the loop and fails the test at
        // that name, so later names are not tried.
        for (String name : UI_BINDINGS) {
            // bind() casts every view to its field type and throws on a missing one.
            Object binding = Class.forName("com.pelvovel.cameraplus.ui.databinding.ComLivUi" + name + "Binding")
                    .getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            // invoke is given a null receiver because inflate is static.
            assertNotNull(name, binding);
        }
    }

    @Test
    public void appLayoutsHoldTheViewsTheCodeLooksUp() {
        // Every problem is collected, so one run lists them all.
        List<String> problems = new ArrayList<>();
        // Text block indentation is stripped, so each line starts at the layout name; split drops
        // the trailing empty string after the last newline, and every remaining line must contain
        // a colon.
        for (String line : APP_LAYOUTS.split("\n")) {
            // For "activity_intro: container_intro_fragment=ViewGroup" this yields
            // "activity_intro"; a line such as "empty_page:" still inflates and checks nothing.
            String layout = line.substring(0, line.indexOf(':'));
            // Cleared before each inflation so a fragment tag recorded for an earlier layout
            // cannot satisfy a check in this one.
            fragmentTags.clear();
            View root;
            try {
                // Inflating with no parent and no attach gives the layout's own root; an undefined
                // layout name fails through resId's AssertionError, which this catch does not
                // take, so it ends the test instead of being listed.
                root = inflater.inflate(resId(layout, "layout"), null, false);
            } catch (RuntimeException e) {
                // A layout that throws while inflating is reported with its exception and its
                // entries are skipped.
                problems.add(layout + ": " + e);
                continue;
            }
            // Entries are split on single spaces; the empty strings from a double space or an
            // entry-less line are skipped by the check below.
            for (String entry : line.substring(line.indexOf(':') + 1).trim().split(" ")) {
                if (!entry.isEmpty()) {
                    // Each problem is prefixed with the layout, giving messages such as
                    // "gallery/backButton is missing".
                    String problem = check(root, entry);
                    if (problem != null) {
                        problems.add(layout + "/" + problem);
                    }
                }
            }
        }
        // The joined list becomes the failure message, one problem per line, and is shown only
        // when the list is not empty.
        assertTrue(String.join("\n", problems), problems.isEmpty());
    }

    /** Checks one "id=Type" entry; returns what is wrong, or null. */
    private String check(View root, String entry) {
        // For "video_view=VideoView" idName is "video_view" and type is "VideoView"; a type with a
        // prefix keeps it, as in "frag:com.pelvovel.goldcamera.share.ShareDialogFragment".
        String idName = entry.substring(0, entry.indexOf('='));
        String type = entry.substring(entry.indexOf('=') + 1);
        // An id name absent from the app's resources fails the whole test here rather than being
        // collected.
        int id = resId(idName, "id");
        View view = root.findViewById(id);
        // findViewById searches the root and all its descendants, so the id may sit anywhere in
        // the layout.
        if (view == null) {
            return idName + " is missing";
        }
        try {
            if (type.startsWith("frag:")) {
                // 5 is the length of "frag:", so what remains is the fully qualified fragment
                // class.
                String fragmentClass = type.substring(5);
                // The frame must have come from a fragment tag with this very id and class name; a
                // plain view that merely has the id finds no entry and fails here.
                if (!fragmentClass.equals(fragmentTags.get(id))) {
                    return idName + " is not a <fragment> of " + fragmentClass;
                }
                // The named class must also exist and extend the AndroidX Fragment; a missing
                // class falls to the catch below.
                return Fragment.class.isAssignableFrom(Class.forName(fragmentClass)) ? null
                        : idName + ": " + fragmentClass + " is not a Fragment";
            }
            // A dotted type is used as given, View, ViewGroup and SurfaceView are taken from
            // android.view, and every other short name from android.widget: "Switch" becomes
            // android.widget.Switch, "SurfaceView" android.view.SurfaceView.
            String className = type.contains(".") ? type
                    : (type.equals("View") || type.equals("ViewGroup") || type.equals("SurfaceView")
                    ? "android.view." : "android.widget.") + type;
            // isInstance accepts subclasses, so an AppCompat subclass created in place of
            // ImageButton still passes as an ImageButton.
            return Class.forName(className).isInstance(view) ? null
                    : idName + " is a " + view.getClass().getName() + ", not a " + type;
        } catch (ClassNotFoundException e) {
            // The exception's message carries the class name that failed to load.
            return idName + ": no class " + e.getMessage();
        }
    }

    @Test
    public void privacyHeaderStartsAtTheWordTheBackButtonComparesWith() {
        // Inflated with the same fragment-swapping inflater as the other tests.
        View root = inflater.inflate(R.layout.activity_privacy_policy, null, false);
        // ActivityPrivacyPolicy compares getText() with equals("CAMERA").
        assertEquals("CAMERA", ((TextView) root.findViewById(R.id.textview_headerText)).getText());
    }

    @Test
    public void playStopAndRecordButtonsAreAnimatedVectors() {
        // Six drawables, from both the app's and the ui module's resources, each checked the same
        // way.
        int[] ids = {R.drawable.play_to_stop_button, R.drawable.stop_to_play_button,
                R.drawable.com_pelvovel_ui_gallery_play_to_stop, R.drawable.com_pelvovel_ui_gallery_stop_to_play,
                R.drawable.ic_video_start_rec, R.drawable.ic_video_stop_rec};
        for (int id : ids) {
            // Loaded through the themed activity, so theme attributes in the drawables resolve.
            Drawable drawable = activity.getDrawable(id);
            // The audio tag code casts to the framework class and starts it.
            assertTrue(activity.getResources().getResourceEntryName(id), drawable instanceof AnimatedVectorDrawable);
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    @Test
    public void loadingAnimationIsAGifAndColorPickerDialogOpens() throws Exception {
        // try-with-resources closes the raw stream even when an assertion below fails.
        try (InputStream in = activity.getResources().openRawResource(R.raw.com_pelvovel_ui_tt_loading)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // The whole resource is read into memory first because the parser works on a byte
            // array.
            GifHeader header = new GifHeaderParser().setData(bytes.toByteArray()).parseHeader();
            // 0 is the parser's OK status; any format error gives another value.
            assertEquals(0, header.getStatus());
            // More than one frame is needed for the file to animate at all.
            assertTrue(header.getNumFrames() > 1);
        }

        // TextFontColorController builds this dialog over an AppCompat activity.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity,
                com.pelvovel.cameraplus.ui.R.style.com_pelvovel_ui_color_picker_dialog)
                .setView(activity.getLayoutInflater().inflate(
                        com.pelvovel.cameraplus.ui.R.layout.com_pelvovel_ui_dialog_color_picker, null))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // show() builds the dialog's window from the style and the inflated view, so a bad
        // attribute or layout throws here.
        dialog.show();
        assertTrue(dialog.isShowing());
    }

    /**
     * Serves both layout and view id names; the type argument picks the resource folder.
     */
    private int resId(String name, String type) {
        // getIdentifier returns 0 for a name it cannot find in the package.
        int id = activity.getResources().getIdentifier(name, type, activity.getPackageName());
        // The message names the missing resource, such as "id/backButton is missing", and the
        // AssertionError passes through the RuntimeException catch above.
        assertTrue(type + "/" + name + " is missing", id != 0);
        return id;
    }
}
