/*
 * Migrates AutoML models from the legacy storage directory into the current custom-model layout.
 * For each legacy model folder it takes the latest cached version and passes its model, labels and
 * manifest files through migrateFile into version folder 0 of the model's current directory. It
 * then deletes the legacy folder and records the model file's SHA-256 hash when the migrated model
 * is found locally; otherwise the new folder is removed. A folder named temp is deleted, and each
 * processed folder is removed at the end if empty.
 */
package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.internal.model.ModelUtils;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.LegacyModelMigrator;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerRemoteModel;

import java.io.File;

public class zzg extends LegacyModelMigrator {
    private static final GmsLogger d = new GmsLogger("AutoMLMigrator", "");

    public zzg(Context context, ModelFileHelper modelFileHelper) {
        super(context, modelFileHelper);
    }

    @Override // com.google.mlkit.common.sdkinternal.model.LegacyModelMigrator
    protected String getLegacyModelDirName() {
        return "com.google.firebase.ml.automl.models";
    }

    @Override // com.google.mlkit.common.sdkinternal.model.LegacyModelMigrator
    protected void migrateAllModelDirs(File file) {
        if (file.isDirectory()) {
            // Only a folder whose name passes isValidFirebasePersistenceKey is migrated. Each
            // child folder is one model, and its name is reused for the new model directory and
            // for the hash record.
            if (isValidFirebasePersistenceKey(file.getName())) {
                for (File legacyModelDir : file.listFiles()) {
                    int latestCachedModelVersion = this.modelFileHelper.getLatestCachedModelVersion(legacyModelDir);
                    // A result of -1 skips that model, leaving its legacy folder in place.
                    if (latestCachedModelVersion != -1) {
                        String absolutePath = legacyModelDir.getAbsolutePath();
                        StringBuilder sb = new StringBuilder(String.valueOf(absolutePath).length() + 12);
                        sb.append(absolutePath);
                        sb.append("/");
                        sb.append(latestCachedModelVersion);
                        // The version folder is the model folder plus the version number, so
                        // version 3 of .../flowers gives .../flowers/3.
                        File legacyVersionDir = new File(sb.toString());
                        if (legacyVersionDir.isDirectory()) {
                            String name = legacyModelDir.getName();
                            try {
                                // All three files go to a folder named 0 inside the model's
                                // current directory, which is created if missing.
                                File targetDir = new File(this.modelFileHelper.getModelDir(name, ModelType.CUSTOM), "0");
                                if (targetDir.exists() || targetDir.mkdir()) {
                                    File targetModelFile = new File(targetDir, "model.tflite");
                                    migrateFile(new File(legacyVersionDir, "model.tflite"), targetModelFile);
                                    migrateFile(new File(legacyVersionDir, "labels.txt"), new File(targetDir, "labels.txt"));
                                    migrateFile(new File(legacyVersionDir, "manifest.json"), new File(targetDir, "manifest.json"));
                                    // The legacy folder is deleted before the result is checked,
                                    // so a failed check below cannot retry the migration.
                                    this.modelFileHelper.deleteRecursively(legacyModelDir);
                                    try {
                                        // The hash is stored only when the migrated model is found
                                        // locally and hashing returns a value. If the model is not
                                        // found, or the check throws, the new folder is deleted.
                                        if (this.modelFileHelper.modelExistsLocally(name, ModelType.CUSTOM)) {
                                            String sha256 = ModelUtils.getSHA256(targetModelFile);
                                            if (sha256 != null) {
                                                GmsLogger gmsLogger = d;
                                                String hashText = String.valueOf(sha256);
                                                gmsLogger.d("AutoMLMigrator", hashText.length() != 0 ? "Calculated hash value is: ".concat(hashText) : new String("Calculated hash value is: "));
                                                MlKitContext.getInstance().get(SharedPrefManager.class).setLatestModelHash(new AutoMLImageLabelerRemoteModel.Builder(name).build(), sha256);
                                            }
                                        } else {
                                            this.modelFileHelper.deleteRecursively(targetDir);
                                        }
                                    } catch (MlKitException e) {
                                        GmsLogger gmsLogger2 = d;
                                        String nameText = String.valueOf(name);
                                        gmsLogger2.e("AutoMLMigrator", nameText.length() != 0 ? "Error migrating model files for ".concat(nameText) : new String("Error migrating model files for "));
                                        this.modelFileHelper.deleteRecursively(targetDir);
                                    }
                                } else {
                                    // If the folder can neither be found nor created, the error is
                                    // only logged and the legacy folder is kept.
                                    GmsLogger gmsLogger3 = d;
                                    String nameText = String.valueOf(name);
                                    gmsLogger3.e("AutoMLMigrator", nameText.length() != 0 ? "Error creating model directory for ".concat(nameText) : new String("Error creating model directory for "));
                                }
                            } catch (MlKitException e) {
                                GmsLogger gmsLogger4 = d;
                                String nameText = String.valueOf(name);
                                gmsLogger4.e("AutoMLMigrator", nameText.length() != 0 ? "Error creating model directory for ".concat(nameText) : new String("Error creating model directory for "), e);
                            }
                        }
                    }
                }
            } else if (file.getName().equals("temp")) {
                // A legacy folder named temp is deleted outright.
                this.modelFileHelper.deleteRecursively(file);
            }
            // Runs for every directory argument, removing it if the steps above left it empty.
            LegacyModelMigrator.deleteIfEmpty(file);
        }
    }
}
