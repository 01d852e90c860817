// Part of the stand-in for ML Kit's AutoML image labeling (image-labeling-automl is not served):
// ML Kit's model loader, which tries the remote model and then the local one, plus the labels of
// whichever model it loaded.
package com.google.mlkit.vision.label.automl.internal;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.model.ModelLoader;
import com.google.mlkit.common.sdkinternal.model.RemoteModelLoader;

import java.util.List;

final class zzz extends ModelLoader {
    private final zzh remoteModelInfo;
    private final zzf localModelLoader;

    zzz(RemoteModelLoader remoteModelLoader, zzh remoteModelInfo, zzf localModelLoader,
        ModelLoadingLogger logger) {
        super(remoteModelLoader, localModelLoader, logger);
        this.remoteModelInfo = remoteModelInfo;
        this.localModelLoader = localModelLoader;
    }

    List<String> zza() throws MlKitException {
        if (isRemoteModelLoaded()) {
            return remoteModelInfo.zzb();
        }
        return localModelLoader.zza();
    }
}
