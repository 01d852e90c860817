// Part of the camera stand-in (a device that can't be had under Robolectric): the screen side of
// the preview. Robolectric's SurfaceView has no surface and never reports one; this one has a
// Surface the camera can be given, reports it created when the view is attached, and reports the
// new size when the app fixes the surface's size, as the window system does. It extends Robolectric's
// VideoView shadow (a SurfaceView too) and stands in for it as well, where a VideoView keeps
// Robolectric's own behaviour.
package com.pelvovel.stubs.camera;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(SurfaceView.class)
public class PreviewSurfaceViewShadow extends ShadowVideoView {
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        if (realView instanceof VideoView) {
            super.onAttachedToWindow();
            return;
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return realView instanceof VideoView ? super.getHolder() : holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return realView instanceof VideoView ? super.getFakeSurfaceHolder() : holder;
    }

    /**
     * A VideoView's shadow must be both this class (for SurfaceView's methods) and a ShadowVideoView.
     * Robolectric looks a VideoView method up only on shadows of VideoView and its superclasses, and
     * this class shadows SurfaceView, so ShadowVideoView's methods are declared again here.
     */
    @Implements(VideoView.class)
    public static class VideoViewShadow extends PreviewSurfaceViewShadow {
        @Override @Implementation protected void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { super.setOnPreparedListener(l); }
        @Override @Implementation protected void setOnErrorListener(MediaPlayer.OnErrorListener l) { super.setOnErrorListener(l); }
        @Override @Implementation protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { super.setOnCompletionListener(l); }
        @Override @Implementation protected void setVideoPath(String path) { super.setVideoPath(path); }
        @Override @Implementation protected void setVideoURI(Uri uri) { super.setVideoURI(uri); }
        @Override @Implementation protected void start() { super.start(); }
        @Override @Implementation protected void stopPlayback() { super.stopPlayback(); }
        @Override @Implementation protected void suspend() { super.suspend(); }
        @Override @Implementation protected void pause() { super.pause(); }
        @Override @Implementation protected void resume() { super.resume(); }
        @Override @Implementation protected boolean isPlaying() { return super.isPlaying(); }
        @Override @Implementation protected boolean canPause() { return super.canPause(); }
        @Override @Implementation protected void seekTo(int msec) { super.seekTo(msec); }
        @Override @Implementation protected int getCurrentPosition() { return super.getCurrentPosition(); }
        @Override @Implementation protected int getDuration() { return super.getDuration(); }
    }

    private static final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Rect frame = new Rect();

        @Override
        public void setFixedSize(int width, int height) {
            frame.set(0, 0, width, height);
            mainHandler.post(() -> emitSurfaceChanged(PixelFormat.OPAQUE, width, height));
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(frame);
        }
    }
}
