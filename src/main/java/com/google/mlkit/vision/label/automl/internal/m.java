/*
 * A task continuation that ignores the previous result and chains into ensureModelDownloaded, so
 * the returned task finishes when that download check does.
 */
package com.google.mlkit.vision.label.automl.internal;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.model.RemoteModelDownloadManager;

final class m implements SuccessContinuation {
    private final RemoteModelDownloadManager a;

    m(RemoteModelDownloadManager remoteModelDownloadManager) {
        this.a = remoteModelDownloadManager;
    }

    @Override // com.google.android.gms.tasks.SuccessContinuation
    public final Task then(Object obj) {
        return this.a.ensureModelDownloaded();
    }
}
