// Stand-in for Twitter Kit's sign-in screen (com.twitter.sdk.android.core.identity). No sign-in
// service can be reached, so it says so and can only be left, which ends the sign-in as
// cancelled.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        TextView message = new TextView(this);
        message.setText("Twitter sign-in is not available.");
        message.setGravity(Gravity.CENTER);
        Button close = new Button(this);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(view -> finish());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(message);
        layout.addView(close);
        setContentView(layout);
    }
}
