package com.pelvovel.cameraplus.sdk.render.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Manage thumbnail renders stored in the <code>thumbnail-render</code> folder.
 */
public class ThumbnailCacheRepository {

    private FileDao fileDao;
    private CacheRepository cacheRepository;

    public ThumbnailCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        // Every thumbnail lives in this folder. saveThumbnailRender builds its path from the same
        // folder, so a lookup finds what a save wrote.
        this.fileDao = new FileDao(context, "/thumbnail-render");
    }

    /**
     * Build formatted filename related to the {@link Frame} and {@link com.pelvovel.cameraplus.sdk.common.ScreenOrientation}.
     *
     * @param frame frame object that the thumbnail has been rendered from
     * @param orientation screen orientation of thumbnail render
     * @return formatted filename
     */
    private String buildFileName(Frame frame, ScreenOrientation orientation) {
        // One file per frame key and orientation. The orientation goes in through its toString(),
        // so renaming its values leaves the existing files unfound.
        return String.format("%s_%s_thumb.png", frame.getKey(), orientation);
    }

    /**
     * Retrieve thumbnail path if it exists in phone storage.
     * Otherwise return <code>null</code>.
     *
     * @param frame frame that the thumbnail is supposed to have been rendered with
     * @param orientation orientation that the thumbnail should have been rendered with
     * @return path of thumbnail render
     */
    public String getThumbnailCachePath(Frame frame, ScreenOrientation orientation) {
        // A null file counts as a miss. The cache entry is refreshed only on a hit.
        File file = fileDao.getFile(buildFileName(frame, orientation));
        if (file != null) {
            // refresh the cache entry of the existing thumbnail
            this.cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
        }
        return file != null ? file.getPath() : null;
    }

    /**
     * Save a thumbnail render to the phone storage for re-use.
     *
     * @param thumbnailBitmap bitmap that will be saved as a PNG and set as the thumbnail
     * @param frame frame the thumbnail is determined by
     * @param orientation orientation should determine the thumbnail shape
     * @return path of thumbnail render, or <code>null</code> if saving failed
     */
    public String saveThumbnailRender(Bitmap thumbnailBitmap, Frame frame, ScreenOrientation orientation) {
        // attempt saving thumbnail to disk
        File file = new File(fileDao.getFolderPath(), buildFileName(frame, orientation));
        // Append is false, so an older thumbnail for the same frame and orientation is
        // overwritten.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            // update the cache repository with the new file
            this.cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
        } catch (IOException e) {
            // An IOException from opening or closing the stream makes the method return null.
            Timber.e(e);
            file = null;
        }
        return file != null ? file.getPath() : null;
    }

}
