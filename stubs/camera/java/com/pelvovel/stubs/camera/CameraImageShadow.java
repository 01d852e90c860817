// Part of the camera stand-in (a device that can't be had under Robolectric): an image of a
// reader the made-up camera filled. Its planes hold the shot drawn at the reader's size: one
// plane of JPEG bytes for a JPEG reader, else Y, U and V planes laid out as cameras commonly
// deliver YUV_420_888 (an NV21 buffer: U and V interleaved, pixel stride 2).
package com.pelvovel.stubs.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class CameraImageShadow extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image image;
    private Scene.Shot shot;
    private Image.Plane[] planes;

    void attach(Scene.Shot shot) {
        this.shot = shot;
        ReflectionHelpers.setField(image, "mTimestamp", shot.timestampNanos);
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes == null) {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            int width = reader.getWidth();
            int height = reader.getHeight();
            Scene.Shot drawn = shot != null ? shot : new Scene.Shot(false, 0, 0, 0, 0);
            int[] pixels = Scene.render(drawn, width, height);
            if (reader.getImageFormat() == ImageFormat.JPEG) {
                planes = new Image.Plane[]{new Plane(ByteBuffer.wrap(Scene.toJpeg(pixels, width, height)), 0, 0)};
            } else {
                byte[] nv21 = Scene.toNv21(pixels, width, height);
                int lumaSize = width * height;
                int chromaSize = nv21.length - lumaSize;
                planes = new Image.Plane[]{
                        new Plane(slice(nv21, 0, lumaSize), width, 1),
                        new Plane(slice(nv21, lumaSize + 1, chromaSize - 1), width, 2),
                        new Plane(slice(nv21, lumaSize, chromaSize - 1), width, 2),
                };
            }
        }
        return planes.clone();
    }

    private static ByteBuffer slice(byte[] data, int offset, int length) {
        return ByteBuffer.wrap(data, offset, length).slice();
    }

    private static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
