/*
 * Finds and saves frame PNGs in a file store under "/render", named from the frame key. Full
 * images use "<key>.png"; orientation-specific renders add the screen orientation and, when opo is
 * true, an "_lsp" part. Each hit or successful save records the path in the cache repository as
 * RENDER content under the frame's info id and returns it; a miss or failed save returns null.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.io.File;

public class FrameCacheRepository {
    private CacheRepository cacheRepository;
    private FileDao fileDao;

    public FrameCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        fileDao = new FileDao(context, "/render");
    }

    private String fullImageFileName(Frame frame) {
        return String.format("%s.png", frame.getKey());
    }

    /**
     * Key "abc" with an orientation whose string form is PORTRAIT gives "abc_PORTRAIT.png", or
     * "abc_PORTRAIT_lsp.png" with opo, so the two variants never overwrite each other.
     */
    private String renderedImageFileName(Frame frame, ScreenOrientation screenOrientation, boolean opo) {
        if(opo) {
            return String.format("%s_%s_lsp.png", frame.getKey(), screenOrientation);
        }
        return String.format("%s_%s.png", frame.getKey(), screenOrientation);
    }

    /**
     * Re-records the path on every hit, not only when saving.
     */
    private String findCachedPath(Frame frame, String filename) {
        File file = fileDao.getFile(filename);
        if(file != null) {
            cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
            return file.getPath();
        }
        return null;
    }

    private String saveBitmapToCache(Frame frame, Bitmap bitmap, String filename) {
        File file = fileDao.saveFile(bitmap, Bitmap.CompressFormat.PNG, 100, filename);
        if(file != null) {
            cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
            return file.getPath();
        }

        return null;
    }

    public String getFullImageCachePath(Frame frame) {
        return findCachedPath(frame, fullImageFileName(frame));
    }

    /**
     * Same as passing opo false.
     */
    public String getRenderedImageCachePath(Frame frame, ScreenOrientation screenOrientation) {
        return findCachedPath(frame, renderedImageFileName(frame, screenOrientation, false));
    }

    public String getRenderedImageCachePath(Frame frame, ScreenOrientation screenOrientation, boolean opo) {
        return findCachedPath(frame, renderedImageFileName(frame, screenOrientation, opo));
    }

    public String saveFullImage(Bitmap bitmap, Frame frame) {
        return saveBitmapToCache(frame, bitmap, fullImageFileName(frame));
    }

    public String saveRenderedImage(Bitmap bitmap, Frame frame, ScreenOrientation screenOrientation, boolean opo) {
        return saveBitmapToCache(frame, bitmap, renderedImageFileName(frame, screenOrientation, opo));
    }
}
