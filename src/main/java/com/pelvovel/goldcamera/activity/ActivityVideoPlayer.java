/*
 * Plays the video whose URI arrives as the "videoUri" intent extra in a VideoView with a
 * MediaController. A progress dialog that cannot be cancelled stays up until the player is
 * prepared, and the activity finishes when playback completes. The playback position survives
 * recreation: onSaveInstanceState stores it under "Position", onRestoreInstanceState copies it
 * into savedPosition, and the prepared listener seeks there. While the activity is resumed, a
 * phone-state listener pauses playback during ringing or active calls; it is registered in
 * onResume and removed in onPause.
 */
package com.pelvovel.goldcamera.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvovel.goldcamera.root.R;

public class ActivityVideoPlayer extends AbstractAppPauseActivity {

    private ProgressDialog progressDialog;

    private VideoView videoView;

    private MediaController mediaController;

    String videoUri;

    FrameLayout videoFrame;

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both pause playback only if it is running; no state here
            // restarts it, so the user resumes from the controller.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: pause video
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Position in milliseconds as returned by getCurrentPosition; 0 means a fresh start.
     */
    private int savedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        getSupportActionBar().hide();

        if (mediaController == null) {
            // create an object of media controller
            mediaController = new MediaController(ActivityVideoPlayer.this);
        }

        videoUri = getIntent().getStringExtra("videoUri");
        videoView = (VideoView) findViewById(R.id.video_view);
        videoFrame = (FrameLayout) findViewById(R.id.videoFrameLayout);

        progressDialog = new ProgressDialog(ActivityVideoPlayer.this);
        progressDialog.setMessage("Loading video...");
        progressDialog.setCancelable(false);
        // Back presses cannot dismiss the dialog, so it blocks the screen until onPrepared
        // dismisses it.
        progressDialog.show();
        // handle playback video
        try {
            videoView.setMediaController(mediaController);
            // specify the location of media file
            Uri uri = Uri.parse(videoUri);

            videoView.setVideoURI(uri);
            // start playing url video file
            videoView.start();
        } catch (

                Exception exception) {
            // A failure while attaching the source is only logged; the code then goes on to
            // register the listeners.
            exception.printStackTrace();
        }
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                videoView.seekTo(savedPosition);
                // A fresh start (0) plays at once, while a restored position such as 12000 seeks
                // to 12 seconds and stays paused until the user resumes.
                if (savedPosition == 0) {
                    videoView.start();
                } else {
                    videoView.pause();
                }

            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            // LISTEN_NONE stops call-state callbacks while the activity is not in the foreground.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The "Position" key must match the one written in onSaveInstanceState.
        int position = savedInstanceState.getInt("Position");
        savedPosition = position;
        videoView.seekTo(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        videoFrame.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        // Pausing after reading the position keeps the saved value in step with where playback
        // stopped.
        videoView.pause();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applied on every focus gain so the status bar stays hidden after dialogs or other
            // windows close.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
