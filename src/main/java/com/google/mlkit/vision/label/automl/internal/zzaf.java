/*
 * Thin wrapper over a TensorFlow Lite Tensor that exposes its shape array and data type.
 */
package com.google.mlkit.vision.label.automl.internal;

import androidx.annotation.NonNull;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Tensor;

public final class zzaf {
    private final Tensor a;

    zzaf(@NonNull Tensor tensor) {
        this.a = tensor;
    }

    final DataType a() {
        return this.a.dataType();
    }

    public final int[] zza() {
        return this.a.shape();
    }
}
