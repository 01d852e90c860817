/*
 * Positions stickers and composites bitmaps for captured images. fitSticker turns a sticker's
 * top-left point in the frame into a Layer whose x and y are fractions of the frame size, plus a
 * scale and a rotation chosen by screen orientation. mergeImageAndSticker draws a sticker onto a
 * copy of an image from a given position, scale and rotation. It builds the transform for a
 * portrait-shaped frame, then rotates it to the image's orientation. mergeImageAndTemplate draws a
 * resized image under a template bitmap.
 */
package com.pelvovel.cameraplus.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.CPSdk;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;

/**
 * Filter utils.
 */
public class FilterUtils {

    /**
     * Builds a layer with the position (relative to the frame size), scale and rotation
     * of a sticker for the given screen orientation.
     */
    public static Layer fitSticker(PointF topLeftCoordinatesInFrame,
                                   Size originSize,
                                   Size frameSize,
                                   ScreenOrientation screenOrientation,
                                   boolean keepAspectRatio) {
        // These defaults are kept when no branch matches: an orientation that is not portrait,
        // LANDSCAPE or REVERSE_LANDSCAPE yields a layer at 0,0 with scale 1 and no rotation.
        float x = 0;
        float y = 0;
        float scale = 1;
        float rotation = 0;
        if (screenOrientation.isPortrait() && !keepAspectRatio) {
            // In portrait without aspect ratio kept, the point is only normalized, e.g. 270 in a
            // 1080-wide frame gives x 0.25, and scale stays 1.
            x = topLeftCoordinatesInFrame.x / frameSize.getWidth();
            y = topLeftCoordinatesInFrame.y / frameSize.getHeight();
        } else if (screenOrientation.isPortrait()) {
            // Scale is the squared width/height ratio of the frame, and the frame is shrunk by it
            // about its center, taking the top-left point with it. Example: a 1000x2000 frame
            // gives scale 0.25 and a 250x500 frame offset by 375,750, so point 100,200 maps to
            // 400,800.
            scale = (float) frameSize.getWidth() / frameSize.getHeight();
            scale *= scale;
            float newFrameWidth = frameSize.getWidth() * scale;
            float newFrameHeight = frameSize.getHeight() * scale;
            float frameTranslateX = (frameSize.getWidth() - newFrameWidth) / 2;
            float frameTranslateY = (frameSize.getHeight() - newFrameHeight) / 2;
            float topLeftX = (topLeftCoordinatesInFrame.x * scale) + frameTranslateX;
            float topLeftY = (topLeftCoordinatesInFrame.y * scale) + frameTranslateY;
            // The corner is shifted back by half the size the sticker loses at this scale. With a
            // 200x100 sticker, the example gives 325,762.5, normalized to 0.325,0.38125.
            x = topLeftX - originSize.getWidth() * (1 - scale) / 2;
            y = topLeftY - originSize.getHeight() * (1 - scale) / 2;
            x = x / frameSize.getWidth();
            y = y / frameSize.getHeight();
        } else if (screenOrientation == ScreenOrientation.LANDSCAPE) {
            // The point is turned 90 degrees about the frame center. In a 1000x2000 frame (center
            // 500,1000), point 100,200 becomes 1300,600. Scale here is the plain ratio without
            // squaring, 0.5 in that example.
            rotation = 90;
            float centerX = frameSize.getWidth() / 2.0F;
            float centerY = frameSize.getHeight() / 2.0F;
            float xAfterRotation = centerX - topLeftCoordinatesInFrame.y + centerY;
            float yAfterRotation = topLeftCoordinatesInFrame.x - centerX + centerY;
            scale = (float) frameSize.getWidth() / frameSize.getHeight();
            float newFrameWidth = frameSize.getWidth() * scale;
            float newFrameHeight = frameSize.getHeight() * scale;
            float frameTranslateX = (frameSize.getWidth() - newFrameWidth) / 2;
            float frameTranslateY = (frameSize.getHeight() - newFrameHeight) / 2;
            float topLeftX = (xAfterRotation * scale) + frameTranslateX;
            float topLeftY = (yAfterRotation * scale) + frameTranslateY;
            // Half of each sticker side offsets the rotated corner. The (1 - scale) correction
            // then uses the swapped sides, height for x and width for y, matching the 90-degree
            // turn of the sticker.
            x = topLeftX - originSize.getWidth() / 2.0F - originSize.getHeight() / 2.0F;
            y = topLeftY + originSize.getWidth() / 2.0F - originSize.getHeight() / 2.0F;
            x = x + originSize.getHeight() * (1 - scale) / 2;
            y = y - originSize.getWidth() * (1 - scale) / 2;
            x = x / frameSize.getWidth();
            y = y / frameSize.getHeight();
        } else if (screenOrientation == ScreenOrientation.REVERSE_LANDSCAPE) {
            // Counterpart of the LANDSCAPE case with rotation 270: the point turns the other way,
            // so 100,200 in a 1000x2000 frame becomes -300,1400. The size offsets and the (1 -
            // scale) corrections change sign accordingly.
            rotation = 270;
            float centerX = frameSize.getWidth() / 2.0F;
            float centerY = frameSize.getHeight() / 2.0F;
            float xAfterRotation = topLeftCoordinatesInFrame.y  - centerY + centerX;
            float yAfterRotation = centerY - topLeftCoordinatesInFrame.x  + centerX;
            scale = (float) frameSize.getWidth() / frameSize.getHeight();
            float newFrameWidth = frameSize.getWidth() * scale;
            float newFrameHeight = frameSize.getHeight() * scale;
            float frameTranslateX = (frameSize.getWidth() - newFrameWidth) / 2;
            float frameTranslateY = (frameSize.getHeight() - newFrameHeight) / 2;
            float topLeftX = (xAfterRotation * scale) + frameTranslateX;
            float topLeftY = (yAfterRotation * scale) + frameTranslateY;
            x = topLeftX - originSize.getWidth() / 2.0F + originSize.getHeight() / 2.0F;
            y = topLeftY - originSize.getWidth() / 2.0F - originSize.getHeight() / 2.0F;
            x = x - originSize.getHeight() * (1 - scale) / 2;
            y = y + originSize.getWidth() * (1 - scale) / 2;
            x = x / frameSize.getWidth();
            y = y / frameSize.getHeight();
        }
        // Here x and y are fractions of the frame size, not pixels.
        Layer layer = new Layer();
        layer.setRotationInDegrees(rotation);
        layer.setX(x);
        layer.setY(y);
        layer.setScale(scale);
        return layer;
    }

    /**
     * Merge base image with sticker.
     *
     * @param image Image to add the sticker.
     * @param sticker Sticker to add to the image.
     * @param frame Frame of the sticker.
     * @param stickerProperties Position, scale and rotation of the sticker.
     * @param orientation Rotation of the image in degrees (90, 180 or 270).
     * @return An image with the sticker added.
     */
    public static Bitmap mergeImageAndSticker(Bitmap image, Bitmap sticker, Frame frame,
                                              CPSdk.StickerProperties stickerProperties, int orientation) {
        // All drawing goes onto a new bitmap of the image's size and config, with the image copied
        // at the origin, so the input bitmap is not drawn on.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(image, 0f, 0f, null);
        int frameHeight;
        int frameWidth;
        // The frame size handed on is always portrait-shaped: the shorter canvas side is the width
        // and the longer the height, so a 4000x3000 image gives a 3000x4000 frame.
        if (canvas.getWidth() < canvas.getHeight()) {
            frameWidth = canvas.getWidth();
            frameHeight = canvas.getHeight();
        } else {
            frameWidth = canvas.getHeight();
            frameHeight = canvas.getWidth();
        }
        // ImageEntity computes the sticker matrix for that portrait-shaped frame from a Layer
        // filled with the given sticker properties.
        Layer layer = new Layer();
        layer.setX(stickerProperties.getX());
        layer.setY(stickerProperties.getY());
        layer.setScale(stickerProperties.getScale());
        layer.setRotationInDegrees(stickerProperties.getRotation());
        ImageEntity imageEntity = new ImageEntity(layer, sticker, frame, frameWidth, frameHeight);
        imageEntity.updateMatrix();
        Matrix matrix = imageEntity.getMatrix();
        // The matrix is then turned to the image's orientation. Each rotation about the origin is
        // followed by a translation that brings the result back into the canvas; for example, -90
        // sends points to negative y, so the canvas height is added. Any other value, such as 0,
        // leaves the matrix unrotated.
        if (orientation == 90) {
            matrix.postRotate(-90);
            matrix.postTranslate(0, canvas.getHeight());
        } else if (orientation == 270) {
            matrix.postRotate(90);
            matrix.postTranslate(canvas.getWidth(), 0);
        } else if (orientation == 180) {
            matrix.postRotate(180);
            matrix.postTranslate(canvas.getWidth(), canvas.getHeight());
        }
        canvas.drawBitmap(sticker, matrix, null);
        return bitmap;
    }

    /**
     * Merge top image with a template.
     * @param image Top image.
     * @param template Template.
     * @return A bitmap with the resulting image.
     */
    public static Bitmap mergeImageAndTemplate(Bitmap image, Bitmap template) {
        // The output canvas always takes the template's width, height and config, whatever the
        // size of the input image.
        Bitmap resized = BitmapUtils.getResizedBitmap(image, template.getWidth(), template.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(template.getWidth(), template.getHeight(), template.getConfig());
        Canvas canvas = new Canvas(bitmap);

        Rect imageRect;
        // A resized image shorter than the template is centered vertically: with template height
        // 1000 and image height 800, the destination spans 100 to 900. Otherwise it is drawn from
        // the top-left at its own size, and any part past the canvas is clipped.
        if (resized.getHeight() < template.getHeight()) {
            imageRect = new Rect(0, (template.getHeight() - resized.getHeight()) / 2,
                    resized.getWidth(), template.getHeight() - (template.getHeight() - resized.getHeight()) / 2);
        } else {
            imageRect = new Rect(0, 0, resized.getWidth(), resized.getHeight());
        }
        canvas.drawBitmap(resized, null, imageRect, null);

        // The template is drawn last, 1:1 over the whole canvas, so it covers the image except
        // where its pixels are transparent.
        Rect rectanglesRect = new Rect();
        rectanglesRect.set(0, 0, template.getWidth(), template.getHeight());
        canvas.drawBitmap(template, rectanglesRect, rectanglesRect, null);
        return bitmap;
    }
}
