/*
 * Supplies frame background and sticker images as files for a FrameInfo. loadFrameImage first
 * answers from files saved under "/frame-image", and otherwise has the client download the image
 * and saves the bytes. Every file it serves from disk or saves is registered with the cache
 * repository as an IMAGE of the frame id. A failed download is retried once through onRetryResult.
 * Sticker ids whose background could not be fetched are remembered in memory, so later background
 * requests for them fail at once; results whose status is neither SUCCESS nor ERROR never reach
 * the listener.
 */
package com.pelvovel.cameraplus.sdk.frameimage;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FrameImageRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class FrameImageRepository {
    private CameraPlusClient client;
    private FileDao fileDao;
    private CacheRepository cacheRepository;
    /**
     * Lives only as long as this instance, and ids are never removed from it.
     */
    private Set<Integer> unavailableStickerIds;

    public FrameImageRepository(CameraPlusClient client, Context context, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;

        this.fileDao = new FileDao(context, "/frame-image");
        this.unavailableStickerIds = new HashSet<>();
    }

    /**
     * Example: id 7 with DEFAULT gives "7_frame_image.png"; any other content type gives
     * "7_sticker_image.png".
     */
    private String buildFileName(int frameId, ContentType contentType) {
        return contentType == ContentType.DEFAULT ?
                frameId + "_frame_image.png" :
                frameId + "_sticker_image.png";
    }

    private void onDownloadResult(String fileName,
                                  FrameInfo info,
                                  Resource.Listener listener,
                                  ContentType contentType,
                                  Resource result) {
        Resource response;
        if (result.getStatus() == Resource.Status.SUCCESS) {
            // The download result carries raw bytes; a null file from the save turns into an error
            // rather than a success.
            File imageFile = fileDao.saveFile((byte[])result.getData(), fileName);
            if (imageFile != null) {
                cacheRepository.addOrUpdateCache(
                        info.getId(),
                        CacheContent.IMAGE,
                        imageFile.getPath(),
                        null);
                response = Resource.createSuccess(imageFile, result.getCode());
            } else {
                response = Resource.createError(
                        result.getCode(), "Something went wrong with saving image to file.", null);
            }
        } else if (result.getStatus() == Resource.Status.ERROR) {
            // A sticker without a directory has no image; any other failure is retried once.
            if (info.getDirectoryName() == null
                    && info.getContentType() == ContentType.STICKER) {
                // Only a failed background marks the sticker, so its sticker image can still be
                // requested later.
                if (contentType == ContentType.DEFAULT) {
                    unavailableStickerIds.add(info.getId());
                }
                response = Resource.createError(
                        result.getCode(), "Something went wrong with downloading the image.", null);
            } else {
                Timber.e("Something went wrong with downloading the image. Attempting again.");
                // The retry passes true as the request's third argument and reports through
                // onRetryResult, which does not retry again.
                client.processRequest(new FrameImageRequest(info, contentType, true),
                        newResult -> onRetryResult(fileName, info, listener, contentType, newResult));
                return;
            }
        } else {
            return;
        }

        listener.onUpdate(response);
    }

    private void onRetryResult(String fileName,
                               FrameInfo info,
                               Resource.Listener listener,
                               ContentType contentType,
                               Resource result) {
        Resource response;
        if (result.getStatus() == Resource.Status.SUCCESS) {
            File imageFile = fileDao.saveFile((byte[])result.getData(), fileName);
            if (imageFile != null) {
                cacheRepository.addOrUpdateCache(
                        info.getId(),
                        CacheContent.IMAGE,
                        imageFile.getPath(),
                        null);
                response = Resource.createSuccess(imageFile, result.getCode());
            } else {
                response = Resource.createError(
                        result.getCode(), "Something went wrong with saving image to file.", null);
            }
        } else if (result.getStatus() == Resource.Status.ERROR) {
            // After a retry, a failed background marks the sticker unavailable whether or not it
            // has a directory name.
            if (info.getContentType() == ContentType.STICKER
                    && contentType == ContentType.DEFAULT) {
                unavailableStickerIds.add(info.getId());
            }
            response = Resource.createError(
                    result.getCode(), "Something went wrong with downloading the image.", null);
        } else {
            return;
        }

        listener.onUpdate(response);
    }

    public void loadFrameImage(FrameInfo info, ContentType contentType, Resource.Listener<File> listener) {
        Resource result;

        // Sticker backgrounds already known to be missing are answered with a "404" error without
        // touching files or the network.
        if (info.getContentType() == ContentType.STICKER
                && contentType == ContentType.DEFAULT
                && unavailableStickerIds.contains(info.getId())) {
            result = Resource.createError(
                    "404", "Background not available for this sticker.", null);
            listener.onUpdate(result);
            return;
        }

        String fileName = buildFileName(info.getId(), contentType);
        File file = fileDao.getFile(fileName);
        if (file == null) {
            // On a miss the listener is called later, from the download callback; on a hit it is
            // called before this method returns.
            client.processRequest(new FrameImageRequest(info, contentType),
                    newResult -> onDownloadResult(fileName, info, listener, contentType, newResult));

            return;
        } else {
            // A file already on disk is registered with the cache again and reported with code
            // "200".
            cacheRepository.addOrUpdateCache(
                    info.getId(),
                    CacheContent.IMAGE,
                    file.getPath(),
                    null);

            result = Resource.createSuccess(file, "200");
        }

        listener.onUpdate(result);
    }
}
