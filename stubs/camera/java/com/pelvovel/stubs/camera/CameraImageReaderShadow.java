// Part of the camera stand-in (a device that can't be had under Robolectric): an ImageReader that
// the made-up camera can fill. The capture session queues a shot for each buffer it sends to the
// reader's surface; each image the app acquires takes the next queued shot, and its pixels are
// drawn when the app reads its planes.
package com.pelvovel.stubs.camera;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(ImageReader.class)
public class CameraImageReaderShadow extends ShadowImageReader {
    private final ConcurrentLinkedQueue<Scene.Shot> shots = new ConcurrentLinkedQueue<>();
    private volatile boolean closed;

    /** The reader whose surface this is, or null for any other surface. */
    static CameraImageReaderShadow of(Surface surface) {
        if (surface == null || !surface.getClass().getName().startsWith(ShadowImageReader.class.getName())) {
            return null;
        }
        try {
            Field owner = surface.getClass().getDeclaredField("this$0");
            owner.setAccessible(true);
            Object reader = owner.get(surface);
            return reader instanceof CameraImageReaderShadow ? (CameraImageReaderShadow) reader : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Sends one buffer to the reader, as the camera's output stream does. */
    void deliver(Scene.Shot shot, Surface surface) {
        if (closed) {
            return;
        }
        shots.add(shot);
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Override
    @Implementation
    protected void close() {
        closed = true;
        shots.clear();
        super.close();
    }

    @Override
    @Implementation
    protected int nativeImageSetup(Image image) {
        int status = super.nativeImageSetup(image);
        if (status == 0) {
            Scene.Shot shot = shots.poll();
            if (shot != null) {
                ((CameraImageShadow) Shadow.extract(image)).attach(shot);
            }
        }
        return status;
    }
}
