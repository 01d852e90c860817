// Stand-in for Twitter Kit's ComposerActivity (com.twitter.sdk.android.tweetcomposer): a plain
// screen showing the tweet the Builder's intent names (text, hashtags, image). There is no
// service to post to, so Tweet reports an upload failure with the kit's UPLOAD_FAILURE broadcast,
// the way a failed upload is reported; Cancel just closes it.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.twitter.sdk.android.core.TwitterSession;

public class ComposerActivity extends Activity {
    static final String EXTRA_TEXT = "com.twitter.sdk.android.tweetcomposer.TEXT";
    static final String EXTRA_HASHTAGS = "com.twitter.sdk.android.tweetcomposer.HASHTAGS";
    static final String EXTRA_IMAGE = "com.twitter.sdk.android.tweetcomposer.IMAGE";
    static final String ACTION_UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent.getStringExtra(EXTRA_TEXT);
        String hashtags = intent.getStringExtra(EXTRA_HASHTAGS);
        Uri image = intent.getParcelableExtra(EXTRA_IMAGE);

        EditText tweet = new EditText(this);
        tweet.setText((text == null ? "" : text) + (hashtags == null ? "" : hashtags));
        ImageView preview = new ImageView(this);
        if (image != null) {
            preview.setImageURI(image);
        }
        Button send = new Button(this);
        send.setText("Tweet");
        // Tweet never posts here: it always reports an upload failure and closes, whereas Twitter
        // Kit uploads the tweet.
        send.setOnClickListener(view -> reportUploadFailure(image));
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(view -> finish());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tweet);
        layout.addView(preview);
        layout.addView(send);
        layout.addView(cancel);
        setContentView(layout);
    }

    private void reportUploadFailure(Uri image) {
        Intent failure = new Intent(ACTION_UPLOAD_FAILURE).setPackage(getPackageName());
        failure.putExtra(EXTRA_IMAGE, image);
        sendBroadcast(failure);
        finish();
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private Uri image;
        private String text;
        private String hashtags;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder hashtags(String hashtags) {
            this.hashtags = hashtags;
            return this;
        }

        /**
         * The session set on the Builder is never read, and a missing session is accepted here,
         * whereas Twitter Kit's createIntent throws IllegalStateException when no session was set.
         */
        public Intent createIntent() {
            return new Intent(context, ComposerActivity.class)
                    .putExtra(EXTRA_TEXT, text)
                    .putExtra(EXTRA_HASHTAGS, hashtags)
                    .putExtra(EXTRA_IMAGE, image);
        }
    }
}
