// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// RemoteModelManager's handler for AutoML models. Downloads go through ML Kit's
// RemoteModelDownloadManager; the models' files live where ModelFileHelper keeps custom models.
package com.google.mlkit.vision.label.automl.internal;

import com.google.android.gms.internal.mlkit_vision_label_automl.zzek;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.common.sdkinternal.model.ModelInfoRetrieverInterop;
import com.google.mlkit.common.sdkinternal.model.RemoteModelDownloadManager;
import com.google.mlkit.common.sdkinternal.model.RemoteModelFileManager;
import com.google.mlkit.common.sdkinternal.model.RemoteModelManagerInterface;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerRemoteModel;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Each call builds a new RemoteModelDownloadManager for the model and runs its work on ML Kit's
 * worker-thread executor. download sets the conditions before chaining m. Deletion cancels the
 * download, deletes the stored custom versions and clears the saved hash. getDownloadedModels
 * keeps a folder only if its name comes back unchanged as the persist name and a version is
 * cached. The zzek argument is not kept.
 */
final class zzj implements RemoteModelManagerInterface<AutoMLImageLabelerRemoteModel> {
    private final MlKitContext mlKitContext;
    private final ModelFileHelper modelFileHelper;
    private final Executor executor = MLTaskExecutor.workerThreadExecutor();

    zzj(MlKitContext mlKitContext, zzek logger) {
        this.mlKitContext = mlKitContext;
        this.modelFileHelper = new ModelFileHelper(mlKitContext);
    }

    private RemoteModelDownloadManager downloadManager(AutoMLImageLabelerRemoteModel model) {
        String name = model.getUniqueModelNameForPersist();
        RemoteModelFileManager fileManager = new RemoteModelFileManager(mlKitContext, model, new zzx(),
                modelFileHelper, new AutoMLImageLabelerRemoteModelFileMover(mlKitContext, name));
        return RemoteModelDownloadManager.getInstance(mlKitContext, model, modelFileHelper, fileManager,
                mlKitContext.get(ModelInfoRetrieverInterop.class));
    }

    @Override
    public Task<Void> download(AutoMLImageLabelerRemoteModel model, DownloadConditions conditions) {
        RemoteModelDownloadManager manager = downloadManager(model);
        return Tasks.call(executor, () -> {
            manager.setDownloadConditions(conditions);
            return null;
        }).onSuccessTask(new m(manager));
    }

    @Override
    public Task<Void> deleteDownloadedModel(AutoMLImageLabelerRemoteModel model) {
        RemoteModelDownloadManager manager = downloadManager(model);
        return Tasks.call(executor, () -> {
            manager.removeOrCancelDownload();
            modelFileHelper.deleteAllModels(ModelType.CUSTOM, model.getUniqueModelNameForPersist());
            mlKitContext.get(SharedPrefManager.class).clearLatestModelHash(model);
            return null;
        });
    }

    @Override
    public Task<Boolean> isModelDownloaded(AutoMLImageLabelerRemoteModel model) {
        RemoteModelDownloadManager manager = downloadManager(model);
        return Tasks.call(executor, manager::isModelDownloadedAndValid);
    }

    /**
     * Every model folder with a downloaded version whose name is an AutoML model's.
     */
    @Override
    public Task<Set<AutoMLImageLabelerRemoteModel>> getDownloadedModels() {
        return Tasks.call(executor, () -> {
            Set<AutoMLImageLabelerRemoteModel> models = new HashSet<>();
            File root = modelFileHelper.getModelDirUnsafe("", ModelType.CUSTOM, false);
            File[] dirs = root.isDirectory() ? root.listFiles(File::isDirectory) : new File[0];
            for (File dir : dirs) {
                AutoMLImageLabelerRemoteModel model =
                        new AutoMLImageLabelerRemoteModel.Builder(dir.getName()).build();
                if (model.getUniqueModelNameForPersist().equals(dir.getName())
                        && modelFileHelper.getLatestCachedModelVersion(dir) >= 0) {
                    models.add(model);
                }
            }
            return models;
        });
    }
}
