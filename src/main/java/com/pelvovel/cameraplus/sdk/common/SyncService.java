package com.pelvovel.cameraplus.sdk.common;

import java.util.concurrent.Executor;

/**
 * Base for repositories that store entities locally and sync them elsewhere. Entities are stored
 * on the executor (Room forbids writes on the main thread); sync runs after a store once at least
 * syncInterval milliseconds have passed since the last sync.
 *
 * @param <T> Type of the entity.
 */
public abstract class SyncService<T> {
    private final long syncInterval;
    private final Executor executor;
    private long lastSyncMillis;

    protected SyncService(long syncInterval, Executor executor) {
        this.syncInterval = syncInterval;
        this.executor = executor;
    }

    protected void add(T entity) {
        executor.execute(() -> {
            onEntityAdd(entity);
            long now = System.currentTimeMillis();
            if (now - lastSyncMillis >= syncInterval) {
                lastSyncMillis = now;
                sync();
            }
        });
    }

    protected Executor getExecutor() {
        return executor;
    }

    protected abstract void onEntityAdd(T entity);

    protected abstract void sync();
}
