// Part of the camera stand-in (a device that can't be had under Robolectric): what the made-up
// camera sees. The back camera looks at a blue sky with a yellow sun, the front one at a warm
// orange wall with a white disc; the sun or disc crosses the picture once every 60 frames, so
// consecutive frames differ. Frames are drawn in sensor orientation (the app turns them upright by
// SENSOR_ORIENTATION), with the request's colour effect applied, and encoded as NV21-ordered
// YUV_420_888 or as JPEG.
package com.pelvovel.stubs.camera;

import android.hardware.camera2.CameraMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Scene {
    /** One exposure: which camera, which frame, which effect. */
    static final class Shot {
        final boolean frontFacing;
        final int sensorOrientation;
        final long frameNumber;
        final int effectMode;
        final long timestampNanos;

        Shot(boolean frontFacing, int sensorOrientation, long frameNumber, int effectMode, long timestampNanos) {
            this.frontFacing = frontFacing;
            this.sensorOrientation = sensorOrientation;
            this.frameNumber = frameNumber;
            this.effectMode = effectMode;
            this.timestampNanos = timestampNanos;
        }
    }

    private Scene() {
    }

    /** ARGB pixels of a width x height sensor image. */
    static int[] render(Shot shot, int width, int height) {
        boolean turned = shot.sensorOrientation % 180 != 0;
        int uprightWidth = turned ? height : width;
        int uprightHeight = turned ? width : height;
        float progress = (shot.frameNumber % 60) / 59f;
        float discX = uprightWidth * (0.15f + 0.7f * progress);
        float discY = uprightHeight * 0.3f;
        float radius = Math.min(uprightWidth, uprightHeight) * 0.08f;
        int[] pixels = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                // Turning the sensor image clockwise by the orientation makes it upright.
                int ux;
                int uy;
                switch (shot.sensorOrientation) {
                    case 90:
                        ux = height - 1 - sy;
                        uy = sx;
                        break;
                    case 180:
                        ux = width - 1 - sx;
                        uy = height - 1 - sy;
                        break;
                    case 270:
                        ux = sy;
                        uy = width - 1 - sx;
                        break;
                    default:
                        ux = sx;
                        uy = sy;
                        break;
                }
                float t = (float) uy / uprightHeight;
                int color;
                float dx = ux - discX;
                float dy = uy - discY;
                if (dx * dx + dy * dy <= radius * radius) {
                    color = shot.frontFacing ? rgb(245, 245, 240) : rgb(255, 215, 60);
                } else if (shot.frontFacing) {
                    color = rgb((int) (235 - 25 * t), (int) (150 - 30 * t), (int) (90 - 25 * t));
                } else {
                    color = rgb((int) (135 - 95 * t), (int) (190 - 80 * t), (int) (245 - 35 * t));
                }
                pixels[sy * width + sx] = applyEffect(color, shot.effectMode);
            }
        }
        return pixels;
    }

    private static int applyEffect(int color, int effect) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        switch (effect) {
            case CameraMetadata.CONTROL_EFFECT_MODE_MONO: {
                int y = luma(r, g, b);
                return rgb(y, y, y);
            }
            case CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE:
                return rgb(255 - r, 255 - g, 255 - b);
            case CameraMetadata.CONTROL_EFFECT_MODE_SEPIA: {
                int y = luma(r, g, b);
                return rgb(Math.min(255, y + 40), Math.min(255, y + 20), Math.max(0, y - 20));
            }
            case CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE:
                return rgb(r > 127 ? 255 - r : r, g > 127 ? 255 - g : g, b > 127 ? 255 - b : b);
            case CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE:
                return rgb(r & 0xc0, g & 0xc0, b & 0xc0);
            default:
                return color;
        }
    }

    private static int luma(int r, int g, int b) {
        return (299 * r + 587 * g + 114 * b) / 1000;
    }

    private static int rgb(int r, int g, int b) {
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Full-range YUV (as in JPEG) in NV21 order: the Y plane, then V and U interleaved at half
     * resolution, each chroma pair taken from the top-left pixel of its 2x2 block.
     */
    static byte[] toNv21(int[] pixels, int width, int height) {
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                nv21[y * width + x] = (byte) luma(r, g, b);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int index = chroma + (y >> 1) * width + x;
                    nv21[index] = (byte) clamp((500 * r - 419 * g - 81 * b) / 1000 + 128);
                    nv21[index + 1] = (byte) clamp((-169 * r - 331 * g + 500 * b) / 1000 + 128);
                }
            }
        }
        return nv21;
    }

    static byte[] toJpeg(int[] pixels, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jpeg.toByteArray();
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
