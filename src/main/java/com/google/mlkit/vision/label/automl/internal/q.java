/*
 * A single shared component factory that builds zzj from the container's MlKitContext and zzek,
 * for the component registry to call when zzj is requested.
 */
package com.google.mlkit.vision.label.automl.internal;

import com.google.android.gms.internal.mlkit_vision_label_automl.zzek;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;

final class q implements ComponentFactory {
    static final ComponentFactory a = new q();

    private q() {
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return new zzj(componentContainer.get(MlKitContext.class), componentContainer.get(zzek.class));
    }
}
