// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// moves a finished download from ML Kit's private temp folder into the model's folder, as a new
// numbered version (0, 1, ...), the layout zzg migrates old models into.
package com.google.mlkit.vision.label.automl.internal;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.common.sdkinternal.model.RemoteModelFileMover;

import java.io.File;

public class AutoMLImageLabelerRemoteModelFileMover implements RemoteModelFileMover {
    private final ModelFileHelper modelFileHelper;
    private final String modelName;

    public AutoMLImageLabelerRemoteModelFileMover(MlKitContext mlKitContext, String modelNameForPersist) {
        modelFileHelper = new ModelFileHelper(mlKitContext);
        modelName = modelNameForPersist;
    }

    /** The folder of the latest version, or null when none has been downloaded. */
    @Override
    public File getModelFileDestination() throws MlKitException {
        File modelDir = modelFileHelper.getModelDir(modelName, ModelType.CUSTOM);
        int latest = modelFileHelper.getLatestCachedModelVersion(modelDir);
        return latest < 0 ? null : new File(modelDir, Integer.toString(latest));
    }

    @Override
    public File moveAllFilesFromPrivateTempToPrivateDestination(File tempFile) throws MlKitException {
        File modelDir = modelFileHelper.getModelDir(modelName, ModelType.CUSTOM);
        File destination = new File(modelDir,
                Integer.toString(modelFileHelper.getLatestCachedModelVersion(modelDir) + 1));
        if (!destination.mkdirs()) {
            throw new MlKitException("Could not create " + destination, MlKitException.INTERNAL);
        }
        File[] files = tempFile.isDirectory() ? tempFile.listFiles() : new File[]{tempFile};
        for (File file : files) {
            String name = tempFile.isDirectory() ? file.getName() : "model.tflite";
            if (!file.renameTo(new File(destination, name))) {
                modelFileHelper.deleteRecursively(destination);
                throw new MlKitException("Could not move " + file + " into " + destination,
                        MlKitException.INTERNAL);
            }
        }
        return destination;
    }
}
