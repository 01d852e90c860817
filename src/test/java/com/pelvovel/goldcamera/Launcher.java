package com.pelvovel.goldcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelvovel.goldcamera.context.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as a phone would (see README): the stand-in backend, the host's part from {@link AppHost},
 * then the launcher activity and every screen it opens in turn. What each screen shows is written to
 * target/screens/NN-Name.png. Not part of the test run; start it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    private static final File SCREENS = new File("target/screens");

    @After
    public void stopHost() {
        AppHost.stop();
    }

    @Test
    public void launch() throws Exception {
        AppHost.start();
        SCREENS.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        for (int screen = 1; activity != null; screen++) {
            // Give the backend, the camera and the location a few seconds to show on the screen.
            AppHost.idleUntil(() -> false, 5000);
            write(activity, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
            Intent next = shadowOf(app).getNextStartedActivity();
            activity = next == null || next.getComponent() == null ? null
                    : (Activity) Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName(), true, app.getClassLoader())
                                    .asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void write(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(SCREENS, name).getAbsolutePath());
    }
}
