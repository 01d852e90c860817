/*
 * A single shared component factory that builds a zzp from the container's MlKitContext whenever
 * the component registry asks for one.
 */
package com.google.mlkit.vision.label.automl.internal;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;

final class u implements ComponentFactory {
    static final ComponentFactory a = new u();

    private u() {
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return new zzp(componentContainer.get(MlKitContext.class));
    }
}
