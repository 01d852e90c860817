/*
 * Supplies font files by name. loadFont first looks for "<name>.ttf" under the "/font" directory
 * of FileDao and reports it at once if found. Otherwise it downloads the font with a
 * FrameFontRequest, saves it, and reports the saved file. Every font that is found or saved is
 * registered with CacheRepository as CacheContent.FONT with id 0. A failed first download triggers
 * exactly one retry, whose outcome, success or error, is final, so each loadFont sends at most two
 * requests.
 */
package com.pelvovel.cameraplus.sdk.font;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FrameFontRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class FontRepository {

    private CameraPlusClient client;

    private FileDao fileDao;

    private CacheRepository cacheRepository;

    public FontRepository(CameraPlusClient client, Context context, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        fileDao = new FileDao(context, "/font");
    }

    private String toFontFileName(String fontName) {
        // For example, "Roboto" becomes "Roboto.ttf". The same name is used both for the lookup
        // and for the save.
        return fontName + ".ttf";
    }

    private void onFontDownloaded(String fileName, Resource.Listener<File> listener, String fontName, Resource<byte[]> resource) {
        Resource result;
        if (resource.getStatus() == Resource.Status.SUCCESS) {
            File file = fileDao.saveFile(resource.getData(), fileName);
            if (file != null) {
                // Saving and registering happen before the listener is told, so the cache already
                // knows the path when the success is reported.
                cacheRepository.addOrUpdateCache(0, CacheContent.FONT, file.getPath(), null);
                result = Resource.createSuccess(file, resource.getCode());
            } else {
                result = Resource.createError(resource.getCode(), "Something went wrong with saving font to file.", null);
            }
            listener.onUpdate(result);
        } else if (resource.getStatus() == Resource.Status.ERROR)  {
            Timber.e("Something went wrong with downloading the font. Attempting again.");
            // The retry passes true as the second request argument, and its handler has no retry
            // of its own.
            client.processRequest(new FrameFontRequest(fontName, true), r -> onFontRetryDownloaded(fileName, listener, r));
        }
    }

    private void onFontRetryDownloaded(String fileName, Resource.Listener<File> listener, Resource<byte[]> resource) {
            Resource result;
            if (resource.getStatus() == Resource.Status.SUCCESS) {
                File file = fileDao.saveFile(resource.getData(), fileName);
                if (file != null) {
                    cacheRepository.addOrUpdateCache(0, CacheContent.FONT, file.getPath(), null);
                    result = Resource.createSuccess(file, resource.getCode());
                } else {
                    result = Resource.createError(resource.getCode(), "Something went wrong with saving font to file.", null);
                }
            } else {
                // Unlike the first handler, every non-success status here ends in an error report,
                // so the listener always gets a result.
                result = Resource.createError(resource.getCode(), "Something went wrong with downloading the font.", null);
            }
            listener.onUpdate(result);
    }

    public List<File> getFontFileList() {
        return fileDao.getFontFileList();
    }

    public void loadFont(String fontName, Resource.Listener<File> listener) {
        String fileName = toFontFileName(fontName);
        File file = fileDao.getFile(fileName);
        if (file != null) {
            cacheRepository.addOrUpdateCache(0, CacheContent.FONT, file.getPath(), null);
            // A local hit reports success with code "200" and sends no request.
            listener.onUpdate(Resource.createSuccess(file, "200"));
        } else {
            client.processRequest(new FrameFontRequest(fontName), r -> onFontDownloaded(fileName, listener, fontName, r));
        }
    }

}
