/*
 * Wraps a TensorFlow Lite Interpreter. close() releases it, zza(int) and zzb(int) wrap input
 * tensor 0 and output tensor 0, and zza(Object, Object) runs inference, writing the results into
 * the second argument.
 */
package com.google.mlkit.vision.label.automl.internal;

import androidx.annotation.NonNull;

import java.io.Closeable;

import org.tensorflow.lite.Interpreter;

public final class zzad implements Closeable {
    private final Interpreter a;

    public zzad(@NonNull Interpreter interpreter) {
        this.a = interpreter;
    }

    @Override
    public final void close() {
        this.a.close();
    }

    public final zzaf zza(int i) {
        return new zzaf(this.a.getInputTensor(0));
    }

    public final void zza(@NonNull Object obj, @NonNull Object obj2) {
        this.a.run(obj, obj2);
    }

    public final zzaf zzb(int i) {
        return new zzaf(this.a.getOutputTensor(0));
    }
}
