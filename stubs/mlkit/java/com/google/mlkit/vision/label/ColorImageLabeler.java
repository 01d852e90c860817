// Part of the stand-in for ML Kit image labeling (not served): the default labeler. It has no
// model; it labels an image by its colours. Every sampled pixel is put in one colour class
// (black, gray and white by brightness and saturation, the others by hue), and each class's label
// gets the share of the image it covers as its confidence. A picture that is nine tenths sky is
// labelled "Blue" with confidence 0.9.
package com.google.mlkit.vision.label;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ColorImageLabeler implements ImageLabeler {
    private static final String[] LABELS = {
            "Black", "Gray", "White", "Red", "Orange", "Yellow", "Green", "Cyan", "Blue", "Purple", "Pink"
    };
    private static final int BLACK = 0;
    private static final int GRAY = 1;
    private static final int WHITE = 2;
    private static final int RED = 3;
    // About this many pixels are looked at, whatever the image size.
    private static final int SAMPLES = 10000;

    private final float confidenceThreshold;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Image labeler");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    ColorImageLabeler(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    @Override
    public Task<List<ImageLabel>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new MlKitException("The labeler is closed", MlKitException.UNAVAILABLE));
        }
        return Tasks.call(executor, () -> label(image));
    }

    @Override
    public void close() {
        closed = true;
        executor.shutdown();
    }

    private List<ImageLabel> label(InputImage image) throws MlKitException {
        int width = image.getWidth();
        int height = image.getHeight();
        int step = Math.max(1, (int) Math.sqrt((double) width * height / SAMPLES));
        int[] counts = new int[LABELS.length];
        int total = 0;
        if (image.getFormat() == InputImage.IMAGE_FORMAT_BITMAP) {
            Bitmap bitmap = image.getBitmapInternal();
            int[] row = new int[width];
            for (int y = 0; y < height; y += step) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x += step) {
                    int pixel = row[x];
                    counts[classify((pixel >> 16) & 0xff, (pixel >> 8) & 0xff, pixel & 0xff)]++;
                    total++;
                }
            }
        } else {
            ByteBuffer nv21 = image.getFormat() == InputImage.IMAGE_FORMAT_NV21
                    ? image.getByteBuffer().duplicate()
                    : ImageConvertUtils.getInstance().convertToNv21Buffer(image, false);
            int chromaStart = width * height;
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int luma = nv21.get(y * width + x) & 0xff;
                    int chroma = chromaStart + (y >> 1) * width + (x & ~1);
                    // A buffer joined from camera planes may end one byte short of the last U.
                    int v = (nv21.get(chroma) & 0xff) - 128;
                    int u = chroma + 1 < nv21.limit() ? (nv21.get(chroma + 1) & 0xff) - 128 : 0;
                    counts[classify(clamp(luma + 1.402f * v),
                            clamp(luma - 0.344f * u - 0.714f * v),
                            clamp(luma + 1.772f * u))]++;
                    total++;
                }
            }
        }
        List<ImageLabel> labels = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            float confidence = total == 0 ? 0f : (float) counts[i] / total;
            if (counts[i] > 0 && confidence >= confidenceThreshold) {
                labels.add(new ImageLabel(LABELS[i], confidence, i));
            }
        }
        labels.sort((label, other) -> Float.compare(other.getConfidence(), label.getConfidence()));
        return labels;
    }

    private static int classify(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int chroma = max - min;
        if (max < 50) {
            return BLACK;
        }
        if (chroma < 0.2f * max) {
            return max > 205 ? WHITE : GRAY;
        }
        float hue;
        if (max == r) {
            hue = 60f * (g - b) / chroma;
        } else if (max == g) {
            hue = 60f * (b - r) / chroma + 120f;
        } else {
            hue = 60f * (r - g) / chroma + 240f;
        }
        if (hue < 0) {
            hue += 360f;
        }
        // Red wraps round 0 degrees; then orange, yellow, green, cyan, blue, purple and pink.
        float[] upperBounds = {15f, 45f, 70f, 170f, 200f, 260f, 290f, 345f};
        for (int i = 0; i < upperBounds.length; i++) {
            if (hue < upperBounds[i]) {
                return RED + i;
            }
        }
        return RED;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : Math.min(255, (int) value);
    }
}
