/*
 * Turns a text string into a white, tightly cropped PNG on a transparent background and hands the
 * file to a callback, reusing a file already saved for the same text. render names the file from
 * the text and, on a miss, queues loadFontAndRender on a background thread, which checks again and
 * asks the font repository for a font before renderTextBitmap draws and saves. Every path that
 * yields a file records it in the cache repository as RENDER content under id 0 before the
 * callback runs.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Base64;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.font.FontRepository;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DateStampRenderer {
    private CacheRepository cacheRepository;
    private FontRepository fontRepository;
    private FileDao fileDao;
    /**
     * One worker thread, so queued misses run one at a time in submission order.
     */
    private Executor executor;
    private float density;

    public DateStampRenderer(Context context, CacheRepository cacheRepository, FontRepository fontRepository) {
        this.cacheRepository = cacheRepository;
        this.fontRepository = fontRepository;
        fileDao = new FileDao(context, "/text-render");
        executor = Executors.newSingleThreadExecutor();

        // Scales the fixed 16 text size to pixels; density 2.0 gives 32 px text.
        density = context.getResources().getDisplayMetrics().density;
    }

    private void renderTextBitmap(String text, String filename, Callback callback, Resource fontResource) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Falls back to the system sans-serif face whenever the font load did not succeed.
        textPaint.setTypeface(fontResource.getStatus() == Resource.Status.SUCCESS
                                    ? Typeface.createFromFile((File) fontResource.getData())
                                    : Typeface.SANS_SERIF);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(16*density);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Empty or all-whitespace text has empty bounds, and createBitmap rejects a zero size, so
        // the callback gets null instead.
        if(bounds.width() <= 0 || bounds.height() <= 0) {
            callback.onComplete(null);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.TRANSPARENT);

        // Bounds are measured from the baseline origin with top negative, so drawing at -left,
        // -top puts the glyphs' top-left at pixel 0,0; bounds left 2, top -30 draw at (-2, 30).
        c.drawText(text, -bounds.left, -bounds.top, textPaint);

        File file = fileDao.saveFile(bitmap, Bitmap.CompressFormat.PNG, 100, filename);
        if(file != null) {
            cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, file.getPath(), null);
        }

        callback.onComplete(file);
    }

    private void loadFontAndRender(String filename, String text, Callback callback) {
        // Checked again because the file may have been saved between render's check and this task
        // running, for example by an earlier request for the same text.
        File file = fileDao.getFile(filename);
        if(file == null) {
            fontRepository.loadFont("Arial", res -> renderTextBitmap(text, filename, callback, res));
        } else {
            cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, file.getPath(), null);
            callback.onComplete(file);
        }
    }

    public void render(String text, Callback<File> callback) {
        // The same text always maps to the same name; URL_SAFE and NO_WRAP keep '/', '+' and line
        // breaks out of it.
        String filename = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) + ".png";
        File file = fileDao.getFile(filename);
        if(file == null) {
            executor.execute(() -> loadFontAndRender(filename, text, callback));
        } else {
            cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, file.getPath(), null);
            callback.onComplete(file);
        }
    }

}
