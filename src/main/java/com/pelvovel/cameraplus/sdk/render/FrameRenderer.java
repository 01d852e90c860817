/*
 * Schedules frame render tasks. Each task's cached outputs are checked first, and only tasks
 * missing something are queued and handed to one of three FrameRenderTaskConsumer workers. The
 * queues and activeNormalTasks are touched only by work run on the single executor, including each
 * consumer's completion callback, which is moved onto that executor. A pending high-priority task
 * is always dispatched before any normal one, and at most one normal task is in flight at a time.
 */
package com.pelvovel.cameraplus.sdk.render;

import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FrameRenderer {

    private FrameCacheRepository frameCacheRepository;
    private ThumbnailCacheRepository thumbnailCacheRepository;
    private StickerCacheRepository stickerCacheRepository;
    private Executor executor;

    private Queue<FrameRenderTask> highPriorityQueue;
    private Queue<FrameRenderTask> normalQueue;
    /**
     * Normal-priority tasks handed to a consumer and not yet completed; dispatchTasks keeps it at
     * most 1.
     */
    private int activeNormalTasks;
    private FrameRenderTaskConsumer[] consumers;

    public FrameRenderer(
            FrameCacheRepository frameCacheRepository,
            ThumbnailCacheRepository thumbnailCacheRepository,
            StickerCacheRepository stickerCacheRepository
    ) {
        this.frameCacheRepository = frameCacheRepository;
        this.thumbnailCacheRepository = thumbnailCacheRepository;
        this.stickerCacheRepository = stickerCacheRepository;

        executor = Executors.newSingleThreadExecutor();

        normalQueue = new LinkedList<>();
        highPriorityQueue = new LinkedList<>();

        // Each consumer has its own thread, so up to three tasks render in parallel.
        int consumerCount = 3;
        consumers = new FrameRenderTaskConsumer[consumerCount];
        for (int i = 0; i < consumerCount; i++) {
            consumers[i] = new FrameRenderTaskConsumer(frameCacheRepository, thumbnailCacheRepository, stickerCacheRepository, this::onTaskComplete);
        }
    }

    private void processTask(FrameRenderTask task) {
        // Repeats the getCache check on the executor thread, since an earlier task may have filled
        // the caches after add checked them.
        String generatedFilePath = frameCacheRepository.getRenderedImageCachePath(task.getFrame(), task.getOrientation(), task.isLandscapePhoto());
        String stickerFilePath = stickerCacheRepository.getStickerCachePath(task.getFrame());
        StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(task.getFrame());
        String thumbnailFilePath = thumbnailCacheRepository.getThumbnailCachePath(task.getFrame(), task.getOrientation());

        // Unlike the consumer's own check, a missing thumbnail alone is enough to queue the task
        // when the task asks for one.
        boolean isFilterRenderRequired =
                (task.shouldGenerateThumbnail() && thumbnailFilePath == null) ||
                        (task.getFrame().getImageFile() != null && generatedFilePath == null) ||
                        (task.getFrame().getStickerFile() != null && (stickerFilePath == null || stickerRenderInfo == null));

        if (isFilterRenderRequired) {
            (task.isHighPriority() ? highPriorityQueue : normalQueue).add(task);
            // Each new task triggers one dispatch attempt; if no consumer fits, the task waits
            // until a consumer reports an empty queue.
            dispatchTasks();
        } else {
            FrameRenderResult renderResult = new FrameRenderResult(
                    task,
                    true,
                    generatedFilePath,
                    stickerFilePath,
                    stickerRenderInfo,
                    thumbnailFilePath,
                    null
            );
            task.deliverResult(renderResult);
        }
    }

    /**
     * Called on the consumer's thread; the work runs on the executor. A consumer with tasks left
     * keeps working, so new work is dispatched only once it has none.
     */
    private void onTaskComplete(int queueCount, FrameRenderTask completedTask) {
        // The decrement frees the single normal-priority slot, and cancelled tasks come through
        // here as well, so their slot is freed too.
        executor.execute(() -> {
            if (!completedTask.isHighPriority()) {
                activeNormalTasks--;
            }

            if (queueCount == 0) {
                dispatchTasks();
            }
        });
    }

    /**
     * Dispatches at most one task per call. Example: with the high-priority queue empty and
     * activeNormalTasks at 1, a waiting normal task stays queued until the running normal task
     * completes.
     */
    private void dispatchTasks() {
        FrameRenderTask nextTask = highPriorityQueue.peek();
        if (nextTask == null && activeNormalTasks < 1) {
            nextTask = normalQueue.peek();
        }

        if (nextTask == null) {
            return;
        }

        // Prefer a consumer already working on the same frame, else an idle one
        FrameRenderTaskConsumer freeConsumer = null;
        for (FrameRenderTaskConsumer c : consumers) {
            FrameRenderTask currentTask = c.getCurrentTask();
            // A consumer still busy with the same frame gets the task queued behind its current
            // one, so one frame's tasks run in order on one thread and a later task can find the
            // earlier one's cache writes.
            if (currentTask != null && currentTask.getFrame().getId().equals(nextTask.getFrame().getId())) {
                freeConsumer = c;
                break;
            }
        }
        if (freeConsumer == null) {
            for (FrameRenderTaskConsumer c : consumers) {
                if (c.getTaskCount() == 0) {
                    freeConsumer = c;
                    break;
                }
            }
        }

        // The task leaves its queue only when a consumer takes it; with all three busy on other
        // frames, it stays at the head for the next dispatch.
        if (freeConsumer != null) {
            if (nextTask.isHighPriority()) {
                highPriorityQueue.poll();
            } else {
                normalQueue.poll();
                activeNormalTasks++;
            }
            freeConsumer.add(nextTask);
        }
    }

    /**
     * A fully cached task gets its result at once on the caller's thread; otherwise the check and
     * the queuing move to the executor.
     */
    public void add(FrameRenderTask task) {
        FrameRenderResult cachedResult = getCache(task);
        if (cachedResult == null) {
            executor.execute(() -> processTask(task));
        } else {
            task.deliverResult(cachedResult);
        }
    }

    /**
     * Returns a successful result built from the cached paths, or null when a requested thumbnail
     * is missing, an image file lacks its rendered image, or a sticker lacks its render or its
     * info.
     */
    public FrameRenderResult getCache(FrameRenderTask task) {
        String generatedFilePath = frameCacheRepository.getRenderedImageCachePath(task.getFrame(), task.getOrientation(), task.isLandscapePhoto());
        String stickerFilePath = stickerCacheRepository.getStickerCachePath(task.getFrame());
        StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(task.getFrame());
        String thumbnailFilePath = thumbnailCacheRepository.getThumbnailCachePath(task.getFrame(), task.getOrientation());

        boolean isFilterRenderRequired =
                (task.shouldGenerateThumbnail() && thumbnailFilePath == null) ||
                        (task.getFrame().getImageFile() != null && generatedFilePath == null) ||
                        (task.getFrame().getStickerFile() != null && (stickerFilePath == null || stickerRenderInfo == null));

        return isFilterRenderRequired ? null : new FrameRenderResult(
                task,
                true,
                generatedFilePath,
                stickerFilePath,
                stickerRenderInfo,
                thumbnailFilePath,
                null
        );
    }
}
