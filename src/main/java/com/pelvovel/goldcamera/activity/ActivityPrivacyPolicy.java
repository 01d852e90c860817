/*
 * Shows a settings screen with two switches and two tabs that open a policy or terms page in an
 * embedded WebView. The switches save the watermark and smart-search choices into the shared
 * AppState and tag later events with the new value. The header text doubles as the screen's mode:
 * "CAMERA" means the tab list is showing, any other title means a page is up, and the back button
 * either closes the activity or returns to the tab list. onPause and onResume use webViewShown to
 * decide whether to put the tab list back when the screen returns to the foreground.
 */
package com.pelvovel.goldcamera.activity;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;

import java.util.Locale;

public class ActivityPrivacyPolicy extends AbstractAppPauseActivity {

    /**
     * Stays hidden until a tab is tapped; the same instance shows both pages, swapping only its
     * URL and client.
     */
    private WebView webView;

    private AppState appState;

    /**
     * Set in onPause only while a page is visible and never cleared in this class, so once set,
     * onResume leaves the current views as they are.
     */
    private boolean webViewShown;

    private TextView headerText;

    private TextView privacyPolicyTab;

    private TextView termsTab;

    /**
     * Stores the new state and adds it as a "true" or "false" string to the parameters sent with
     * later events.
     */
    private void onWatermarkToggled(CompoundButton button, boolean checked) {
        appState.setShowWatermark(checked);
        CameraPlusUI.getPlatform().getEventReporter().setDefaultEventParameter("show_watermark", Boolean.toString(checked));
    }

    private void onSmartSearchToggled(CompoundButton button, boolean checked) {
        appState.setShowSmartSearch(checked);
        CameraPlusUI.getPlatform().getEventReporter().setDefaultEventParameter("smart_search", Boolean.toString(checked));
    }

    private void onBackClicked(View view) {
        // The header title is the only record of which view is showing: on the tab list the
        // activity finishes, otherwise the page is hidden and both tabs come back.
        if (headerText.getText().equals("CAMERA")) {
            overridePendingTransition(0, 1);
            finish();
        } else {
            webView.setVisibility(View.INVISIBLE);
            headerText.setText("CAMERA");
            privacyPolicyTab.setVisibility(View.VISIBLE);
            termsTab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_privacy_policy);

        appState = GoldCamera.getInstance().getAppState();

        CameraPlusUI.getPlatform().getEventReporter().changeScreen("ActivityPrivacyPolicy", "Settings");

        ImageView imageBack = (ImageView) findViewById(R.id.img_ic_back);
        privacyPolicyTab = (TextView) findViewById(R.id.textview_privacy_policy);
        termsTab = (TextView) findViewById(R.id.textview_terms_conditions);
        headerText = (TextView) findViewById(R.id.textview_headerText);
        TextView textVersionDetails = (TextView) findViewById(R.id.textview_version_details);
        webView = (WebView) findViewById(R.id.webView);
        Switch watermarkSwitch = findViewById(R.id.watermarkSwitch);
        // The saved value is applied before the listener is attached, so restoring it does not
        // fire onWatermarkToggled and report an unchanged setting.
        watermarkSwitch.setChecked(appState.isShowWatermark());
        watermarkSwitch.setOnCheckedChangeListener(this::onWatermarkToggled);
        Switch smartSearchSwitch = findViewById(R.id.smartSearchSwitch);
        smartSearchSwitch.setChecked(appState.isShowSmartSearch());
        smartSearchSwitch.setOnCheckedChangeListener(this::onSmartSearchToggled);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A positive device id is appended, e.g. versionName "2.1" and id 42 give "v. 2.1,
            // 42", while an id of 0 gives "v. 2.1". Any exception here is only logged and the
            // version text keeps its layout value.
            if (GoldCamera.getInstance() != null && packageInfo != null) {
                textVersionDetails.setText(GoldCamera.getInstance().getUserRepository().getUser().getDeviceId() > 0 ? String
                        .format(Locale.US, "v. %s, %d", packageInfo.versionName, GoldCamera.getInstance().getUserRepository().getUser().getDeviceId())
                        : String.format("v. %s", packageInfo.versionName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        imageBack.setOnClickListener(this::onBackClicked);
        privacyPolicyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                privacyPolicyTab.setVisibility(View.INVISIBLE);
                termsTab.setVisibility(View.INVISIBLE);
                headerText.setText("Privacy Policy");
                webView.loadUrl("https://s3.amazonaws.com/cameraplus-prod/privacypolicy.html");
                // Each link tapped inside the page is loaded into this same WebView rather than
                // handed to another app, and returning true marks it handled; a fresh client is
                // installed on every tap.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
            }
        });
        termsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                privacyPolicyTab.setVisibility(View.INVISIBLE);
                termsTab.setVisibility(View.INVISIBLE);
                headerText.setText("Terms & Conditions");
                webView.loadUrl("https://s3.amazonaws.com/cameraplus-prod/termsofuse.html");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only records that a page was showing; a hidden WebView leaves the flag unchanged.
        if (webView.getVisibility() == View.VISIBLE) {
            webViewShown = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without the flag, coming back from the background resets to the tab list even if a page
        // had been open.
        if (!webViewShown) {
            webView.setVisibility(View.INVISIBLE);
            privacyPolicyTab.setVisibility(View.VISIBLE);
            termsTab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // The immersive flags are applied again each time the window regains focus, because
            // the system bars can come back while another window has focus.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }
}
