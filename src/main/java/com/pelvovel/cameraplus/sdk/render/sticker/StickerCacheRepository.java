package com.pelvovel.cameraplus.sdk.render.sticker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Disk cache of cropped sticker renders and their placement under "/sticker-render", named by
 * frame key. Like FrameCacheRepository, every hit and save is recorded in CacheRepository under
 * the frame's id, so the files go when the frame leaves the check-in.
 */
public class StickerCacheRepository {
    private CacheRepository cacheRepository;
    private FileDao fileDao;

    public StickerCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        fileDao = new FileDao(context, "/sticker-render");
    }

    private String stickerFileName(Frame frame) {
        return String.format("%s_sticker.png", frame.getKey());
    }

    private String infoFileName(Frame frame) {
        return String.format("%s_sticker_info.json", frame.getKey());
    }

    private void recordCache(Frame frame, File file) {
        cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
    }

    /**
     * Returns null on a miss.
     */
    public String getStickerCachePath(Frame frame) {
        File file = fileDao.getFile(stickerFileName(frame));
        if (file == null) {
            return null;
        }
        recordCache(frame, file);
        return file.getPath();
    }

    /**
     * Returns null on a miss or when the saved info can't be read.
     */
    public StickerRenderInfo getStickerRenderInfo(Frame frame) {
        File file = fileDao.getFile(infoFileName(frame));
        if (file == null) {
            return null;
        }
        try (Reader reader = new BufferedReader(new FileReader(file))) {
            StickerRenderInfo info = JsonUtil.fromJson(reader, StickerRenderInfo.class);
            recordCache(frame, file);
            return info;
        } catch (IOException | JsonSyntaxException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Returns the saved path, or null when saving fails.
     */
    public String saveStickerRender(Bitmap bitmap, Frame frame) {
        File file = fileDao.saveFile(bitmap, Bitmap.CompressFormat.PNG, 100, stickerFileName(frame));
        if (file == null) {
            return null;
        }
        recordCache(frame, file);
        return file.getPath();
    }

    public void saveStickerRenderInfo(Frame frame, StickerRenderInfo info) {
        File file = fileDao.saveFile(JsonUtil.toJson(info).getBytes(StandardCharsets.UTF_8), infoFileName(frame));
        if (file != null) {
            recordCache(frame, file);
        }
    }
}
