/*
 * Builds a vertical layout in code with a multi-line text field and a Send button, whose tap runs
 * sendFeedback. sendFeedback rejects blank input, then reads the app's version name and builds a
 * mailto SENDTO intent with recipient, subject and a body that ends in version and device details.
 * The activity closes only after a chooser has been started, so the typed text is kept while no
 * mail app can take it.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvovel.goldcamera.root.R;

/**
 * Lets the user write feedback and sends it as an e-mail draft to support, with the app version
 * and device for context. Built in code, as it has no layout.
 */
public class FeedbackActivity extends AbstractAppPauseActivity {

    private static final String FEEDBACK_ADDRESS = "feedback@support.example";

    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Feedback");

        // 16 dp turned into pixels for the screen's density, e.g. 32 pixels at a density of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        messageText = new EditText(this);
        messageText.setHint("Tell us what you think");
        messageText.setGravity(Gravity.TOP);
        messageText.setMinLines(5);
        content.addView(messageText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(v -> sendFeedback());
        content.addView(sendButton);

        setContentView(content);
    }

    private void sendFeedback() {
        // Trimmed so input of only spaces or newlines counts as empty and gets the toast instead
        // of a draft.
        String message = messageText.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, "Please write your feedback first.", Toast.LENGTH_SHORT).show();
            return;
        }

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The body still gets a version line when the package lookup fails.
            version = "unknown";
        }

        // mailto: keeps the chooser to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
        // A blank line and a "--" separator keep the user's text apart from the appended version,
        // maker, model and Android release.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n--\nVersion " + version + ", "
                + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        // Checks that some installed app handles the intent before starting it.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "Choose an Email client :"));
            finish();
        } else {
            Toast.makeText(this, "No e-mail app found.", Toast.LENGTH_SHORT).show();
        }
    }
}
