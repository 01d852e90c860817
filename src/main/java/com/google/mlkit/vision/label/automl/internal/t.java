/*
 * A single shared component factory that builds an a from the zzp, ExecutorSelector and zzek
 * instances resolved from the component container each time the registry asks for it.
 */
package com.google.mlkit.vision.label.automl.internal;

import com.google.android.gms.internal.mlkit_vision_label_automl.zzek;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;

final class t implements ComponentFactory {
    static final ComponentFactory a = new t();

    private t() {
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return new a(componentContainer.get(zzp.class), componentContainer.get(ExecutorSelector.class), componentContainer.get(zzek.class));
    }
}
