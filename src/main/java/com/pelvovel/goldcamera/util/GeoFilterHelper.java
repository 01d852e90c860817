/*
 * Composites overlays onto photo bitmaps for stickers, templates and text. The sticker and text
 * merges copy the source into a bitmap of the same size and build ImageEntity or TextEntity
 * matrices for a portrait-shaped w by h space. They then turn those matrices to match the capture
 * rotation before drawing. The template merges scale the photo to the template's width, centre it
 * vertically and draw the template over it, with an optional text layer. Each merge returns a new
 * bitmap.
 */
package com.pelvovel.goldcamera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;
import com.pelvovel.goldcamera.framepager.StickerFramePage;

public class GeoFilterHelper {

    /**
     * The bitmap is scaled to maxWidth while its aspect ratio is kept; maxHeight is not read. For
     * example, 2000x1500 with maxWidth 1000 becomes 1000x750. If the width already matches, the
     * same bitmap is returned. Otherwise the input is recycled and a new bitmap is returned.
     */
    private static Bitmap scaleBitmap(Bitmap bm, final int maxWidth, final int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // This is integer arithmetic, so it truncates: 1000*1333/2000 gives 666.
        int newHeight = (maxWidth * height) / width;
        int newWidth = maxWidth;

        if (width == newWidth && height == newHeight) {
            return bm;
        }

        // calculate the scale
        float scaleWidth = (float) newWidth / bm.getWidth();
        float scaleHeight = (float) newHeight / bm.getHeight();

        // Set matrix for bitmap scaling
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight, 0, 0);

        // Create new bitmap and draw scaled original bitmap to it
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.setMatrix(matrix);
        // FILTER_BITMAP_FLAG makes the scaled draw use filtered sampling instead of nearest-pixel
        // sampling.
        canvas.drawBitmap(bm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        // After this line the input's pixels are freed, so any caller that still holds that bitmap
        // must not draw it again.
        bm.recycle();

        return newBitmap;
    }

    public static Bitmap mergeImageAndSticker(Bitmap srcBitmap, Bitmap overlayBitmap, StickerFramePage filter, int rotation) {

        // The result keeps the source's size and config, and the source is first drawn onto it
        // unchanged.
        Bitmap finalBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);

        // The sticker's position, scale and rotation are copied from the page into a fresh Layer,
        // which ImageEntity then uses.
        Layer imageLayer = new Layer();

        imageLayer.setX(filter.getX());
        imageLayer.setY(filter.getY());
        imageLayer.setScale(filter.getScale());
        imageLayer.setRotationInDegrees(filter.getRotation());

        int w;
        int h;

        // w is always the shorter side and h the longer, so the entity matrices are computed in
        // portrait space whatever shape the bitmap has.
        if(canvas.getWidth() < canvas.getHeight()) {
            w = canvas.getWidth();
            h = canvas.getHeight();
        }
        else {
            w = canvas.getHeight();
            h = canvas.getWidth();
        }

        ImageEntity imageEntity = new ImageEntity(imageLayer, overlayBitmap, filter.getFrame(), w, h);

        imageEntity.updateMatrix();

        Matrix matrix = imageEntity.getMatrix();

        // This turns the portrait-space matrix into the bitmap's frame. For 90, the matrix is
        // rotated by -90 and shifted down by the canvas height. For 270, it is rotated by 90 and
        // shifted right by the width. For 180, it is rotated and shifted by both. For example, on
        // a 4000x3000 canvas with rotation 90, the portrait point (0,0) lands at (0,3000) and
        // (0,4000) lands at (4000,3000). Any other value, including 0, leaves the matrix
        // unchanged.
        if(rotation == 90) {
            matrix.postRotate(-90);
            matrix.postTranslate(0, canvas.getHeight());
        } else if(rotation == 270) {
            matrix.postRotate(90);
            matrix.postTranslate(canvas.getWidth(), 0);
        } else if(rotation == 180) {
            matrix.postRotate(180);
            matrix.postTranslate(canvas.getWidth(), canvas.getHeight());
        }

        canvas.drawBitmap(overlayBitmap, matrix, null);

        return finalBitmap;
    }

    public static Bitmap mergeImageAndStickerLayer(Bitmap srcBitmap, Bitmap overlayBitmap, Frame frame, Layer imageLayer, TextLayer textLayer, int rotation) {

        Bitmap finalBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);

        int w;
        int h;

        if(canvas.getWidth() < canvas.getHeight()) {
            w = canvas.getWidth();
            h = canvas.getHeight();
        }
        else {
            w = canvas.getHeight();
            h = canvas.getWidth();
        }

        ImageEntity imageEntity = new ImageEntity(imageLayer, overlayBitmap, frame, w, h);

        imageEntity.updateMatrix();

        Matrix matrix = imageEntity.getMatrix();

        TextEntity textEntity = null;

        // The text layer is optional; without one, only the image overlay is drawn.
        if(textLayer != null) {
            textEntity = new TextEntity(textLayer, w, h);
            textEntity.updateMatrix();
        }

        // Both matrices get the same rotation and shift, which keeps the text aligned with the
        // image overlay.
        if(rotation == 90) {
            matrix.postRotate(-90);
            matrix.postTranslate(0, canvas.getHeight());

            if(textEntity != null) {
                textEntity.getMatrix().postRotate(-90);
                textEntity.getMatrix().postTranslate(0, canvas.getHeight());
            }

        } else if(rotation == 270) {
            matrix.postRotate(90);
            matrix.postTranslate(canvas.getWidth(), 0);

            if(textEntity != null) {
                textEntity.getMatrix().postRotate(90);
                textEntity.getMatrix().postTranslate(canvas.getWidth(), 0);
            }
        } else if(rotation == 180) {
            matrix.postRotate(180);
            matrix.postTranslate(canvas.getWidth(), canvas.getHeight());

            if(textEntity != null) {
                textEntity.getMatrix().postRotate(180);
                textEntity.getMatrix().postTranslate(canvas.getWidth(), canvas.getHeight());
            }
        }

        canvas.drawBitmap(overlayBitmap, matrix, null);

        if(textEntity != null) {
            // updateEntity runs only after the rotation has been applied. If the text bitmap is
            // still null after it, no text is drawn.
            textEntity.updateEntity();

            if(textEntity.getBitmap() != null) {
                canvas.drawBitmap(textEntity.getBitmap(), textEntity.getMatrix(), null);
            }
        }

        return finalBitmap;
    }

    public static Bitmap mergeImageAndTemplate(Bitmap srcBitmap, Bitmap templateBitmap) {
        // srcBitmap is recycled by scaleBitmap unless its width already equals the template width,
        // so callers must not reuse it.
        Bitmap bmp = scaleBitmap(srcBitmap, templateBitmap.getWidth(), templateBitmap.getHeight());
        Bitmap finalBitmap = Bitmap.createBitmap(templateBitmap.getWidth(), templateBitmap.getHeight(), templateBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        Rect from;

        // The rect is the destination for the scaled photo. A photo shorter than the template is
        // centred vertically: a 1000x1200 template with a photo scaled to 1000x750 gives the range
        // y=225 to y=975. A taller photo is drawn from the top at full size, so any part below the
        // template is cut off.
        if(bmp.getHeight() < templateBitmap.getHeight()) {
            from = new Rect(0, (templateBitmap.getHeight() - bmp.getHeight()) / 2, bmp.getWidth(), templateBitmap.getHeight() - ((templateBitmap.getHeight() - bmp.getHeight()) / 2));
        }
        else {
            from = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        }

        canvas.drawBitmap(bmp, null, from, null);

        Rect to = new Rect();
        to.set(0,0, templateBitmap.getWidth(), templateBitmap.getHeight());

        // The template is drawn over the photo at its own size, so its opaque areas cover the
        // photo and its transparent areas let the photo show through.
        canvas.drawBitmap(templateBitmap, to, to, null);

        return finalBitmap;
    }

    public static Bitmap mergeImageAndTemplate(Bitmap srcBitmap, Bitmap templateBitmap, TextLayer textLayer) {
        // scaleBitmap recycles srcBitmap here too unless its width already equals the template
        // width.
        Bitmap bmp = scaleBitmap(srcBitmap, templateBitmap.getWidth(), templateBitmap.getHeight());
        Bitmap finalBitmap = Bitmap.createBitmap(templateBitmap.getWidth(), templateBitmap.getHeight(), templateBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        Rect from;

        if(bmp.getHeight() < templateBitmap.getHeight()) {
            from = new Rect(0, (templateBitmap.getHeight() - bmp.getHeight()) / 2, bmp.getWidth(), templateBitmap.getHeight() - ((templateBitmap.getHeight() - bmp.getHeight()) / 2));
        }
        else {
            from = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        }

        canvas.drawBitmap(bmp, null, from, null);

        Rect to = new Rect();
        to.set(0,0, templateBitmap.getWidth(), templateBitmap.getHeight());

        canvas.drawBitmap(templateBitmap, to, to, null);

        if(textLayer != null) {

            // The template text is laid out in the template's own size, with no rotation applied,
            // and is drawn on top of the template.
            TextEntity textEntity = new TextEntity(textLayer, templateBitmap.getWidth(), templateBitmap.getHeight());
            textEntity.updateMatrix();
            textEntity.updateEntity();

            if(textEntity.getBitmap() != null) {
                canvas.drawBitmap(textEntity.getBitmap(), textEntity.getMatrix(), null);
            }
        }

        return finalBitmap;
    }

    public static Bitmap mergeImageAndTextLayer(Bitmap srcBitmap, TextLayer textLayer, int rotation) {
        Bitmap finalBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);

        int w;
        int h;

        if(canvas.getWidth() < canvas.getHeight()) {
            w = canvas.getWidth();
            h = canvas.getHeight();
        }
        else {
            w = canvas.getHeight();
            h = canvas.getWidth();
        }

        // w and h use the same portrait-space convention as the sticker merges.
        TextEntity textEntity = new TextEntity(textLayer, w, h);

        textEntity.updateMatrix();

        if(rotation == 90) {
            textEntity.getMatrix().postRotate(-90);
            textEntity.getMatrix().postTranslate(0, canvas.getHeight());
        } else if(rotation == 270) {
            textEntity.getMatrix().postRotate(90);
            textEntity.getMatrix().postTranslate(canvas.getWidth(), 0);
        } else if(rotation == 180) {
            textEntity.getMatrix().postRotate(180);
            textEntity.getMatrix().postTranslate(canvas.getWidth(), canvas.getHeight());
        }

        // The rotation is applied before updateEntity, the same order as in
        // mergeImageAndStickerLayer. A null text bitmap leaves only the copied source in the
        // result.
        textEntity.updateEntity();

        if(textEntity.getBitmap() != null) {
            canvas.drawBitmap(textEntity.getBitmap(), textEntity.getMatrix(), null);
        }

        return finalBitmap;
    }
}
