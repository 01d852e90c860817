/*
 * A single shared component factory that registers AutoMLImageLabelerOptions with
 * MultiFlavorDetectorCreator. It pairs that options type with a provider of class a rather than an
 * instance.
 */
package com.google.mlkit.vision.label.automl.internal;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerOptions;

final class v implements ComponentFactory {
    static final ComponentFactory a = new v();

    private v() {
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return new MultiFlavorDetectorCreator.Registration(AutoMLImageLabelerOptions.class, componentContainer.getProvider(a.class));
    }
}
