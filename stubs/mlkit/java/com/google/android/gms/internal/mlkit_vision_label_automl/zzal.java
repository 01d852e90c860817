// Stand-in for ML Kit's internal zzal (image-labeling-automl is not served): an unmodifiable
// copy of a list.
package com.google.android.gms.internal.mlkit_vision_label_automl;

import java.util.AbstractList;
import java.util.Collection;

public final class zzal<E> extends AbstractList<E> {
    private final Object[] items;

    private zzal(Object[] items) {
        this.items = items;
    }

    public static <E> zzal<E> zza(Collection<? extends E> items) {
        return new zzal<>(items.toArray());
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
