/*
 * Checks the share helpers through their LiveData results and the intents they start, under
 * Robolectric. Each test first changes what the shadow package manager knows, by installing a
 * package or registering a receiver for an ACTION_SEND type. It then calls a sharer, runs the main
 * looper and reads the result. Started intents are taken one at a time from the activity's shadow
 * queue, and chooser launches are unwrapped to the intent inside.
 */
package com.pelvovel.goldcamera.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.lifecycle.LiveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * What each sharer starts, and the dialog or toast it hands back when it cannot share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharersTest {

    /**
     * Passed as the share URI; the checks compare EXTRA_STREAM with Uri.parse of this string, not
     * with anything built from the separate file path argument.
     */
    private static final String PHOTO = "content://com.pelvovel.hdcam.fileprovider/temp/photo.jpg";

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start activities
        // and its shadow records each one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void appSharersSendToTheirAppOrExplainWhyNot() {
        // Nothing is installed yet, so Instagram is missing: the result is a dialog whose title
        // says so, and no activity is started.
        ShareResult missing = resultOf(new InstagramSharer().share(activity, PHOTO, "/data/photo.jpg"));
        assertEquals("Instagram not installed?", missing.getDialogViewModel().getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The package now exists but its application is disabled, which gives a different dialog
        // title than a missing app.
        installApp("com.facebook.katana", false);
        ShareResult disabled = resultOf(new FacebookSharer().share(activity, PHOTO, "/data/photo.jpg"));
        assertEquals("Facebook not enabled?", disabled.getDialogViewModel().getTitle());

        installApp("com.facebook.katana", true);
        // With the app enabled, no dialog or toast comes back and an ACTION_SEND aimed at the
        // Facebook package is started; the flag check masks, so other flags may also be set.
        ShareResult shared = resultOf(new FacebookSharer().shareVideo(activity, PHOTO));
        assertNull(shared.getDialogViewModel());
        assertNull(shared.getToastViewModel());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.parse(PHOTO), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void chooserSharersNeedAReceiver() {
        // No receiver is registered, so the chooser sharer has nothing to offer and returns a
        // toast instead of starting anything.
        ShareResult none = resultOf(new MoreSharer().share(activity, PHOTO, null));
        assertNotNull(none.getToastViewModel().getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        addReceiver("image/*");
        addReceiver("message/rfc822");
        ShareResult more = resultOf(new MoreSharer().share(activity, PHOTO, null));
        assertNull(more.getToastViewModel());
        assertEquals("image/*", chosenIntent().getType());

        // The email result itself is not checked, only the chooser intent it started.
        resultOf(new EmailSharer().share(activity, PHOTO, "/data/photo.jpg"));
        Intent email = chosenIntent();
        assertEquals("message/rfc822", email.getType());
        assertEquals(Uri.parse(PHOTO), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private ShareResult resultOf(LiveData<ShareResult> result) {
        // Runs the tasks queued on the main looper first, so a value the sharer hands over through
        // that looper is in place before getValue reads it.
        ShadowLooper.idleMainLooper();
        return result.getValue();
    }

    private Intent chosenIntent() {
        // Each call removes the intent from the queue, so successive calls see successive
        // launches, and null when there are none.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT; the type and stream checks
        // run on that inner intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The package is only visible to lookups once installed through the shadow; the enabled flag
     * on its ApplicationInfo is what the disabled case turns on.
     */
    private void installApp(String packageName, boolean enabled) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.enabled = enabled;
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
    }

    /**
     * The receiver is keyed to an ACTION_SEND intent of the given type, so a query with another
     * action or type does not find it.
     */
    private void addReceiver(String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.receiver";
        info.activityInfo.name = "Receiver";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
