/*
 * Builds a vertical screen in code: the permission text, the terms text with tappable links, and
 * an Accept button. Accepting saves the flag on the stored user through the user repository and
 * then closes the activity.
 */
package com.pelvovel.goldcamera.permission;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.root.R;

/**
 * The terms screen shown when the intro is skipped. Accepting records it on the user and closes;
 * leaving without accepting lets the intro close the app. Built in code, as it has no layout.
 */
public class PermissionActivity extends AbstractAppPauseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 24 dp in pixels, used around the whole column and above and below the terms text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);

        TextView permissionText = new TextView(this);
        permissionText.setText(R.string.permission_all);
        permissionText.setGravity(Gravity.CENTER);
        content.addView(permissionText);

        TextView termsText = new TextView(this);
        // The terms string carries HTML markup, and Html.fromHtml turns it into styled text with
        // link spans.
        termsText.setText(Html.fromHtml(getString(R.string.permission_tos)));
        // LinkMovementMethod makes those link spans respond to taps; without it they render but do
        // nothing.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setGravity(Gravity.CENTER);
        termsText.setPadding(0, padding, 0, padding);
        content.addView(termsText);

        Button acceptButton = new Button(this);
        acceptButton.setText("Accept");
        acceptButton.setOnClickListener(v -> onAcceptClicked());
        content.addView(acceptButton);

        setContentView(content);
    }

    /**
     * Reads the current user, sets the flag and writes it back before finish(), so the acceptance
     * is stored before the screen goes away.
     */
    private void onAcceptClicked() {
        UserRepository userRepository = GoldCamera.getInstance().getUserRepository();
        User user = userRepository.getUser();
        user.setAcceptPermissionTerms(true);
        userRepository.updateUser(user);
        finish();
    }
}
