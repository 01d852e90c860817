package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.model.LegacyModelMigrator;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

final class r implements ComponentFactory {
    static final ComponentFactory a = new r();

    private r() {
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        LegacyModelMigrator legacyModelMigrator = new zzg(componentContainer.get(Context.class), componentContainer.get(ModelFileHelper.class));
        legacyModelMigrator.start();
        return legacyModelMigrator;
    }
}
