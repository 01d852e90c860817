/*
 * Renders a frame's image and sticker on this consumer's own single worker thread. It writes the
 * rendered image, sticker, sticker render info and thumbnail into the cache repositories, then
 * delivers a FrameRenderResult to the task. add counts a task in taskCount and queues it.
 * renderTask first checks the caches and, when everything the frame needs is cached, at most
 * builds a missing thumbnail; otherwise it decodes the sources and renders them. currentTask and
 * taskCount are read from other threads to choose a consumer, and the OnCompleteListener hears
 * about every task, cancelled or not, with the count left after it.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderResult;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderer;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailRenderer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FrameRenderTaskConsumer {

    private FrameCacheRepository frameCacheRepository;
    private ThumbnailCacheRepository thumbnailCacheRepository;
    private StickerCacheRepository stickerCacheRepository;
    private OnCompleteListener completeListener;

    private Executor executor;

    /**
     * Decode buffer kept across decodes; only decodeBitmap reads or writes it, and decodeBitmap
     * runs only on the executor thread.
     */
    private Bitmap reusableBitmap;

    /**
     * Set while a task renders and cleared before the listener is called; volatile because
     * FrameRenderer reads it from its own thread to send tasks for the same frame here.
     */
    private volatile FrameRenderTask currentTask;
    /**
     * Tasks added and not yet finished, counting the running one; it is incremented in add on the
     * caller's thread and decremented on the executor thread, hence atomic.
     */
    private AtomicInteger taskCount;

    public FrameRenderTaskConsumer(
            FrameCacheRepository frameCacheRepository,
            ThumbnailCacheRepository thumbnailCacheRepository,
            StickerCacheRepository stickerCacheRepository,
            OnCompleteListener completeListener
    ) {
        this.frameCacheRepository = frameCacheRepository;
        this.thumbnailCacheRepository = thumbnailCacheRepository;
        this.stickerCacheRepository = stickerCacheRepository;
        this.completeListener = completeListener;

        // One worker thread, so this consumer's tasks run one at a time in the order they were
        // added.
        executor = Executors.newSingleThreadExecutor();
        taskCount = new AtomicInteger();
    }

    /**
     * Decodes into reusableBitmap when FilterRenderUtils.canReuseBuffer allows it, and otherwise
     * makes the fresh result the new reusable buffer. Either way the returned bitmap is the object
     * later decodes write into, so a caller must finish using it before the next decodeBitmap call
     * on this consumer.
     */
    private Bitmap decodeBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bitmap passed as inBitmap must be mutable, so every decode asks for a mutable result
        // to stay reusable.
        options.inMutable = true;

        Bitmap result;
        if (reusableBitmap !=null && FilterRenderUtils.canReuseBuffer(reusableBitmap, filePath)) {
            options.inBitmap = reusableBitmap;
            result = BitmapFactory.decodeFile(filePath, options);
        } else {
            result = BitmapFactory.decodeFile(filePath, options);
            reusableBitmap = result;
        }
        return result;
    }

    private void runTask(FrameRenderTask task) {
        renderTask(task);
    }

    /**
     * Decodes the image file, draws the frame's text with FilterRenderUtils.createBitmapWithText
     * and rotates the result for horizontal orientations; returns null when the file cannot be
     * decoded.
     */
    private Bitmap renderFrameImage(Frame frame) {
        Bitmap resultBitmap = null;
        Bitmap originalBitmap = decodeBitmap(frame.getImageFile().getPath());

        if (originalBitmap != null) {
            resultBitmap = FilterRenderUtils.createBitmapWithText(originalBitmap, frame);

            Orientation frameOrientation = frame.getFrameProperties().getOrientation();
            if (frameOrientation == Orientation.HORIZONTAL || frameOrientation == Orientation.HORIZONTAL_VERTICAL) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Rotating the whole bitmap by 90 degrees swaps its sides, so a 1080x1920 image
                // comes out 1920x1080; passing false turns off bilinear filtering during the
                // transform.
                resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, false);
            }
        }
        return resultBitmap;
    }

    private void renderTask(FrameRenderTask task) {
        // A task cancelled while waiting gets no result; the count is still decremented and the
        // listener told, so FrameRenderer releases any slot it reserved for the task.
        if (task.isCancelled()) {
            if (completeListener != null) {
                completeListener.onComplete(taskCount.decrementAndGet(), task);
            } else {
                taskCount.decrementAndGet();
            }
            return;
        }

        currentTask = task;

        Frame frame = task.getFrame();
        ScreenOrientation orientation = task.getOrientation();
        boolean isLandscapePhoto = task.isLandscapePhoto();

        String generatedFilePath = null;
        String stickerFilePath = null;
        StickerRenderInfo stickerRenderInfo = null;
        String thumbnailFilePath = null;

        boolean isFilterRenderRequired = true;

        // A null path from any of these lookups means that output is not cached yet.
        generatedFilePath = frameCacheRepository.getRenderedImageCachePath(frame, orientation, isLandscapePhoto);
        stickerFilePath = stickerCacheRepository.getStickerCachePath(frame);
        stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(frame);
        thumbnailFilePath = thumbnailCacheRepository.getThumbnailCachePath(frame, orientation);
        // Rendering is skipped when each source the frame has is cached: the image needs a
        // rendered path for this orientation, and the sticker needs both its file and its render
        // info. A frame with neither file also passes and succeeds with null paths.
        if ( (frame.getImageFile() == null || generatedFilePath != null)
                && (frame.getStickerFile() == null || (stickerFilePath != null && stickerRenderInfo != null))) {
            isFilterRenderRequired = false;
            Timber.v("Frame %s rendered cache available for orientation %s", frame.getId(), orientation);

            if (task.shouldGenerateThumbnail() && thumbnailFilePath == null) {
                Bitmap thumbnailBitmap = null;
                // The cached sticker render is preferred over the rendered image as the thumbnail
                // source; if decoding fails, no thumbnail is made and thumbnailFilePath stays
                // null.
                if (stickerFilePath != null) {
                    thumbnailBitmap = decodeBitmap(stickerFilePath);
                } else {
                    thumbnailBitmap = decodeBitmap(generatedFilePath);
                }

                if (thumbnailBitmap != null) {
                    final Bitmap bitmapToRenderFromFinal = ThumbnailRenderer.renderThumbnail(thumbnailBitmap);
                    thumbnailFilePath = thumbnailCacheRepository.saveThumbnailRender(bitmapToRenderFromFinal, frame, orientation);
                }
            }
        }

        String errorMsg = null;
        boolean isSuccess = true;

        if (isFilterRenderRequired) {
            // The start time is taken before decoding, so both logged durations include decode
            // time, and the image's duration also includes the sticker render.
            long lastRenderedTime = System.currentTimeMillis();

            Bitmap bitmapToRender = null;
            // The full image, with text drawn and rotation applied, is looked up and saved by
            // frame alone, without the orientation, so it is built once and reused for every
            // orientation.
            String fullImagePath = frameCacheRepository.getFullImageCachePath(frame);
            if (fullImagePath == null) {
                if (frame.getImageFile() != null) {
                    bitmapToRender = renderFrameImage(frame);
                    frameCacheRepository.saveFullImage(bitmapToRender, frame);
                }
            } else {
                bitmapToRender = decodeBitmap(fullImagePath);
            }

            Bitmap stickerBitmapToRender = null;
            if (frame.getStickerFile() != null) {
                // The sticker is decoded directly instead of through decodeBitmap, so it cannot
                // overwrite bitmapToRender, which may be the reusable buffer.
                stickerBitmapToRender = BitmapFactory.decodeFile(frame.getStickerFile().getPath());
            }

            // Cancellation is checked again after the costly decoding and before the sticker and
            // orientation renders and their cache writes; the result then reports failure.
            if (task.isCancelled()) {
                isSuccess = false;
                errorMsg = String.format("Frame %s render task has been cancelled", frame.getId());
                Timber.v(errorMsg);
            } else {
                if (stickerBitmapToRender != null) {
                    // Joins the visible texts for the log: texts A and B give "A, B, ", and the
                    // last two characters are removed to leave "A, B". Every append adds at least
                    // two characters, so a length above 1 means something was appended, and
                    // frameInfo reads like (id, name, [A, B]).
                    StringBuilder sb = new StringBuilder();
                    for (TextProperties text : frame.getFrameTexts()) {
                        if (text.isVisible()) {
                            sb.append(text.getText());
                            sb.append(", ");
                        }
                    }
                    if (sb.length() > 1) {
                        sb.delete(sb.length() - 2, sb.length());
                    }
                    String frameInfo = String.format("(%s, %s, [%s])", frame.getId(), frame.getFrameInfo().getName(), sb.toString());
                    Timber.v("Frame sticker %s starting to render for orientation %s", frameInfo, orientation);

                    StickerRenderResult stickerRenderResult = StickerRenderer.renderSticker(stickerBitmapToRender, frame);
                    stickerRenderInfo = stickerRenderResult.getRenderInfo();
                    stickerFilePath = stickerCacheRepository.saveStickerRender(stickerRenderResult.getResultBitmap(), frame);
                    stickerCacheRepository.saveStickerRenderInfo(frame, stickerRenderInfo);
                    Timber.v("Frame sticker %s rendered for orientation %s in %d milliseconds", frameInfo, orientation, System.currentTimeMillis() - lastRenderedTime);

                    // Once the sticker render sets thumbnailFilePath, the image branch below skips
                    // its own thumbnail, so a sticker thumbnail wins.
                    if (task.shouldGenerateThumbnail() && thumbnailFilePath == null) {
                        final Bitmap bitmapToRenderFromFinal = ThumbnailRenderer.renderThumbnail(stickerRenderResult.getResultBitmap());
                        thumbnailFilePath = thumbnailCacheRepository.saveThumbnailRender(bitmapToRenderFromFinal, frame, orientation);
                    }
                }

                if (bitmapToRender != null) {
                    // Same log label as the one built for the sticker above.
                    StringBuilder sb = new StringBuilder();
                    for (TextProperties text : frame.getFrameTexts()) {
                        if (text.isVisible()) {
                            sb.append(text.getText());
                            sb.append(", ");
                        }
                    }
                    if (sb.length() > 1) {
                        sb.delete(sb.length() - 2, sb.length());
                    }
                    String frameInfo = String.format("(%s, %s, [%s])", frame.getId(), frame.getFrameInfo().getName(), sb.toString());
                    Timber.v("Frame %s starting to render for orientation %s", frameInfo, orientation);

                    // Unlike the full image, this output is rendered and cached for each
                    // orientation and landscape flag.
                    Bitmap resultBitmap = FilterRenderUtils.renderIntoOrientation(bitmapToRender, frame, orientation, isLandscapePhoto);

                    generatedFilePath = frameCacheRepository.saveRenderedImage(resultBitmap, frame, orientation, isLandscapePhoto);
                    Timber.v("Frame %s rendered for orientation %s in %d milliseconds", frameInfo, orientation, System.currentTimeMillis() - lastRenderedTime);

                    if (task.shouldGenerateThumbnail() && thumbnailFilePath == null) {
                        final Bitmap bitmapToRenderFromFinal = ThumbnailRenderer.renderThumbnail(resultBitmap);
                        thumbnailFilePath = thumbnailCacheRepository.saveThumbnailRender(bitmapToRenderFromFinal, frame, orientation);
                    }
                }

                // Fails only when neither source could be decoded; a frame with no files at all
                // never reaches this point, because the cache check lets it through.
                if (bitmapToRender == null && stickerBitmapToRender == null) {
                    isSuccess = false;
                    errorMsg = String.format("Frame %s has null frameImage and sticker", frame.getId());
                    Timber.v(errorMsg);
                }
            }
        }

        FrameRenderResult result = new FrameRenderResult(
                task,
                isSuccess,
                generatedFilePath,
                stickerFilePath,
                stickerRenderInfo,
                thumbnailFilePath,
                errorMsg
        );

        // The listener runs before deliverResult, so its count already excludes this task when the
        // result arrives.
        currentTask = null;
        if (completeListener != null) {
            completeListener.onComplete(taskCount.decrementAndGet(), task);
        }
        task.deliverResult(result);
    }

    /**
     * Counting before queuing makes getTaskCount report the task at once, so FrameRenderer does
     * not treat this consumer as idle while the task waits.
     */
    public void add(FrameRenderTask task) {
        taskCount.incrementAndGet();
        executor.execute(() -> runTask(task));
    }

    public FrameRenderTask getCurrentTask() {
        return currentTask;
    }

    public int getTaskCount() {
        return taskCount.get();
    }

    /**
     * queueCount is the consumer's task count after the completed task was removed; 0 means it has
     * nothing left.
     */
    public interface OnCompleteListener {
        void onComplete(int queueCount, FrameRenderTask completedTask);
    }
}
