// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// reads a model's files, from the app's assets or from the file system.
package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each helper takes a path and whether it names an asset. a maps the file read-only: an asset from
 * its descriptor's start offset and declared length, a file whole. b reads every byte, c reads
 * trimmed non-blank UTF-8 lines, and d tells whether the path opens as an asset or is a regular
 * file.
 */
final class c {
    private c() {
    }

    /** Maps the model file read-only. */
    static MappedByteBuffer a(Context context, String path, boolean isAsset) throws IOException {
        if (isAsset) {
            try (AssetFileDescriptor descriptor = context.getAssets().openFd(path);
                 FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                return stream.getChannel().map(FileChannel.MapMode.READ_ONLY,
                        descriptor.getStartOffset(), descriptor.getDeclaredLength());
            }
        }
        try (FileInputStream stream = new FileInputStream(path)) {
            FileChannel channel = stream.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
    }

    /** The whole file, e.g. the manifest. */
    static byte[] b(Context context, String path, boolean isAsset) throws IOException {
        try (InputStream stream = open(context, path, isAsset)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    /** The labels, one a line in model output order; blank lines are skipped. */
    static List<String> c(Context context, String path, boolean isAsset) throws IOException {
        List<String> labels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(open(context, path, isAsset), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    labels.add(line.trim());
                }
            }
        }
        return labels;
    }

    static boolean d(Context context, String path, boolean isAsset) {
        if (!isAsset) {
            return new File(path).isFile();
        }
        try (InputStream ignored = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static InputStream open(Context context, String path, boolean isAsset) throws IOException {
        return isAsset ? context.getAssets().open(path) : new FileInputStream(path);
    }
}
