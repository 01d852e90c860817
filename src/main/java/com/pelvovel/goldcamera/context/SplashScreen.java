/*
 * Entry activity that sets the SDK credentials from launch extras and then hosts one intro
 * fragment in container_intro_fragment. The fragment is chosen by package name, launch extras and
 * OS version. Every fragment is added under the tag "Fragment", which onRequestPermissionsResult
 * uses to pass permission results on to it. The activity also keeps the screen on and hides the
 * system bars each time its window gains focus.
 */
package com.pelvovel.goldcamera.context;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;

import timber.log.Timber;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Works together with the layout-fullscreen flag set in onWindowFocusChanged, so content
        // drawn under the status bar shows through.
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // 0 = default credentials, 1 = production, anything else = development
        int apiEnvironment = getIntent().getIntExtra("apiEnvironment", 0);
        // For example, a value of 2 or more selects DEVELOPMENT, while a negative value falls to
        // the default branch just like 0.
        if (apiEnvironment > 0) {
            SdkEnvironment environment = apiEnvironment == 1 ? SdkEnvironment.PRODUCTION : SdkEnvironment.DEVELOPMENT;
            String apiKey = getIntent().getStringExtra("apiKey");
            String apiSecret = getIntent().getStringExtra("apiSecret");
            String customBundleId = getIntent().getStringExtra("bundleId");
            // Logs the bundle id and the key, but not the secret.
            Timber.d("Launched with credentials: %s %s", customBundleId, apiKey);
            GoldCamera.getInstance().setCredentials(apiKey, apiSecret, customBundleId, environment);
            // Only the custom-credential path marks the app as launched here. Intro fragments such
            // as TimeTravelFragment set the flag themselves.
            GoldCamera.getInstance().getAppState().setLaunched(true);
        } else {
            Timber.d("Launched with default credentials");
            GoldCamera.getInstance().setCredentials();
        }

        // Runs only on first creation. After a recreation the fragment manager restores the
        // existing fragment, and adding another would put a second one under the same tag.
        if (savedInstanceState == null) {
            // Packages containing "com.pelvovel.hdcam" get a camera intro; every other package gets a
            // gallery or stickers intro.
            if (!getPackageName().contains("com.pelvovel.hdcam")) {
                boolean launchedFromGallery = getIntent().getBooleanExtra("fromGallery", false);
                String photoUri = getIntent().getStringExtra("photoUri");

                // The gallery intro is used only when the activity was launched from the gallery
                // without a photo URI. A photoUri, or a missing fromGallery flag, gives the
                // stickers intro.
                if (launchedFromGallery && photoUri == null) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_intro_fragment, new TimeTravelFragment(), "Fragment")
                            .commit();
                }
                else {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_intro_fragment, new LiveStickersFragment(), "Fragment")
                            .commit();
                }
            } else {
                // Android 11 (API 30) and later get CameraPlus11Fragment; older versions get
                // CameraPlusFragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_intro_fragment, new CameraPlus11Fragment(), "Fragment")
                            .commit();
                }
                else {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_intro_fragment, new CameraPlusFragment(), "Fragment")
                            .commit();
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Looks up the one fragment by the shared tag. If none is attached, the result is handled
        // only by the superclass.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment");
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied on every focus gain, so the bars are hidden again after, for example, a
            // dialog closes. Sticky immersive mode lets a swipe show the bars briefly without
            // clearing these flags.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
    }

}
