/*
 * A single shared component factory that registers AutoMLImageLabelerRemoteModel with
 * RemoteModelManager. It hands over a provider of zzj rather than an instance, so zzj is obtained
 * only when that provider is asked for it.
 */
package com.google.mlkit.vision.label.automl.internal;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerRemoteModel;

final class s implements ComponentFactory {
    static final ComponentFactory a = new s();

    private s() {
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return new RemoteModelManager.RemoteModelManagerRegistration(AutoMLImageLabelerRemoteModel.class, componentContainer.getProvider(zzj.class));
    }
}
