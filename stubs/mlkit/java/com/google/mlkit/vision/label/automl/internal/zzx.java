// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// checks a downloaded model before it is kept. Its model file must be a TensorFlow Lite model
// (the "TFL3" mark at byte 4) and, in a model folder, the manifest must be an image-labeling
// one whose files are there.
package com.google.mlkit.vision.label.automl.internal;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.model.ModelValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

final class zzx implements ModelValidator {
    @Override
    public ValidationResult validateModel(File file, RemoteModel remoteModel) {
        File modelFile = file;
        try {
            if (file.isDirectory()) {
                JSONObject manifest = new JSONObject(new String(
                        Files.readAllBytes(new File(file, "manifest.json").toPath()), StandardCharsets.UTF_8));
                if (!"IMAGE_LABELING".equals(manifest.optString("modelType"))) {
                    return invalid("Not an image labeling model: " + remoteModel.getModelName());
                }
                modelFile = new File(file, manifest.getString("modelFile"));
                if (!new File(file, manifest.getString("labelsFile")).isFile()) {
                    return invalid("The labels file is missing: " + remoteModel.getModelName());
                }
            }
            byte[] header = new byte[8];
            try (FileInputStream stream = new FileInputStream(modelFile)) {
                if (stream.read(header) != header.length
                        || !"TFL3".equals(new String(header, 4, 4, StandardCharsets.US_ASCII))) {
                    return invalid("Not a TensorFlow Lite model: " + remoteModel.getModelName());
                }
            }
            return ValidationResult.VALID;
        } catch (IOException | JSONException e) {
            return invalid("Unreadable model " + remoteModel.getModelName() + ": " + e.getMessage());
        }
    }

    private static ValidationResult invalid(String message) {
        return new ValidationResult(ValidationResult.ErrorCode.MODEL_FORMAT_INVALID, message);
    }
}
