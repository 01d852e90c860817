/*
 * Static drawing helpers for frame overlays: checking whether a bitmap's memory can hold a frame
 * image, copying a bitmap and painting the frame's texts on it, and making an orientation-adjusted
 * copy of a frame bitmap. createBitmapWithText calls drawText once per usable text; drawText fits
 * the text to its allowed length by scaling, shrinking or ellipsizing, then paints a fill pass and
 * an outline pass at the same spot. Colour strings go through the two parse helpers, which log and
 * fall back to black when parsing fails. No state is shared between calls.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.HorizontalAlignment;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.VerticalAlignment;

import java.io.File;

import timber.log.Timber;

public class FilterRenderUtils {

    /**
     * Bytes per pixel for the common configs; any other config counts as 1.
     */
    private static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        } else {
            return 1;
        }
    }

    /**
     * Takes hex digits without '#'. Three digits are doubled into RRGGBB ("f0a" becomes
     * "#ff00aa"); four are doubled into eight, which Color.parseColor reads as AARRGGBB, so the
     * first digit is alpha. "transparent" becomes fully transparent black; anything else is used
     * as given.
     */
    private static int parseHexColor(String hexColor) {
        StringBuilder color = new StringBuilder();
        color.append("#");
        if (hexColor.length() == 3) {
            color.append(hexColor.charAt(0));
            color.append(hexColor.charAt(0));
            color.append(hexColor.charAt(1));
            color.append(hexColor.charAt(1));
            color.append(hexColor.charAt(2));
            color.append(hexColor.charAt(2));
        } else if (hexColor.length() == 4) {
            color.append(hexColor.charAt(0));
            color.append(hexColor.charAt(0));
            color.append(hexColor.charAt(1));
            color.append(hexColor.charAt(1));
            color.append(hexColor.charAt(2));
            color.append(hexColor.charAt(2));
            color.append(hexColor.charAt(3));
            color.append(hexColor.charAt(3));
        } else {
            color.append(hexColor.equals("transparent")? "00000000" : hexColor);
        }

        try {
            return Color.parseColor(color.toString());
        } catch (Exception ex) {
            Timber.e(ex);
            return Color.BLACK;
        }
    }

    private static int parseHexColorWithOpacity(String hexColor, float opacity) {
        StringBuilder color = new StringBuilder();
        color.append("#");
        // Opacity 0 to 1 becomes the alpha byte, truncated: 0.5 gives 127, written "7F", so "000"
        // becomes "#7F000000". Only the three-digit form is expanded; six digits after the alpha
        // give AARRGGBB.
        int argb = (int) (255 * opacity);
        color.append(String.format("%02X", argb));
        if (hexColor.length() == 3) {
            color.append(hexColor.charAt(0));
            color.append(hexColor.charAt(0));
            color.append(hexColor.charAt(1));
            color.append(hexColor.charAt(1));
            color.append(hexColor.charAt(2));
            color.append(hexColor.charAt(2));
        } else {
            color.append(hexColor);
        }

        try {
            return Color.parseColor(color.toString());
        } catch (Exception ex) {
            Timber.e(ex);
            return Color.BLACK;
        }
    }

    public static boolean canReuseBuffer(Bitmap bitmap, String frame) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header at path frame, so no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(frame, options);
        int frameWidth = options.outWidth;
        int frameHeight = options.outHeight;

        // Compares the bitmap's backing allocation, not its current size, with what the frame
        // needs; a 1080x1920 frame in ARGB_8888 needs 8,294,400 bytes.
        return bitmap.getAllocationByteCount() >= (frameWidth * frameHeight * bytesPerPixel(bitmap.getConfig()));
    }

    public static Bitmap createBitmapWithText(Bitmap bitmap, Frame frame) {
        // Draws onto a new bitmap of the same size and config, leaving the source untouched. Texts
        // are drawn only when the frame has fonts and no sticker file; a text is skipped when it
        // is null, its font key is absent or the font file is gone.
        Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if(frame.getFontMap().size() > 0 && frame.getStickerFile() == null) {
            for(TextProperties textProperties: frame.getFrameTexts()) {
                if(textProperties.getText() != null && frame.getFontMap().containsKey(textProperties.getFont())) {
                    File file = frame.getFontMap().get(textProperties.getFont());
                    if(file.exists()) {
                        drawText(canvas, textProperties, file);
                    }
                }
            }
        }

        return bmOverlay;
    }

    /**
     * Draws one text so that (x, y) is its anchor: x is the left, centre or right edge by
     * alignment, and y is the vertical middle.
     */
    public static void drawText(Canvas canvas, TextProperties textProperties, File file) {
        float textSize = textProperties.getSize();
        // Written as !(size > 0) so NaN is rejected along with zero and negative sizes.
        if(!(textSize > 0)) {
            return;
        }

        String text = textProperties.getText();

        float x = textProperties.getX();
        float y = textProperties.getY();
        float mSize = textProperties.getMinimumSize();

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.createFromFile(file));
        textPaint.setColor(parseHexColor(textProperties.getColor()));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        // A shadow radius of 0 removes the shadow layer in Android, so 0 is raised to 1 to keep
        // the configured shadow.
        textPaint.setShadowLayer(
                textProperties.getShadowBlur() == 0? textProperties.getShadowBlur() + 1 : textProperties.getShadowBlur(),
                textProperties.getShadowOffsetX(),
                textProperties.getShadowOffsetY(),
                parseHexColorWithOpacity(textProperties.getShadowColor(), textProperties.getShadowOpacity()));
        textPaint.setTextSize(textSize);

        float textWidth = textPaint.measureText(text);
        // With a positive minimum, the size is first scaled so the width matches a target: the
        // length for one line, or length times the lines needed (a ceiling) for wrapped text,
        // clamped between the minimum and the original size. Width 300, length 200, size 30,
        // minimum 24, no break: 30*200/300 = 20, raised to 24.
        if (mSize > 0) {
            float mLength = textProperties.getLength();
            if (textProperties.hasLineBreak()) {
                int lines = (int) (textWidth / mLength) + (textWidth % mLength > 0 ? 1 : 0);
                textWidth = mLength * lines;
            } else {
                textWidth = mLength;
            }
            float newSize = textSize * textWidth / textPaint.measureText(text);
            newSize = newSize > textSize ? textSize : newSize;
            newSize = newSize  < mSize ? mSize : newSize;
            textSize = newSize;
            textPaint.setTextSize(textSize);
            textWidth = textPaint.measureText(text);
        }

        if (!textProperties.hasLineBreak()) {
            // Then shrinks one pixel at a time until the text fits or reaches the minimum,
            // clamping the last step so it never drops below it.
            while (textWidth > textProperties.getLength() && textSize > mSize) {
                textSize--;
                if (textSize < mSize) {
                    textSize = mSize;
                }
                textPaint.setTextSize(textSize);
                textWidth = textPaint.measureText(text);
            }
            // Still too wide at the minimum: each pass strips the previous "..." and drops one
            // more character before adding it back, so "Hello" becomes "Hell...", then "Hel...".
            // When one character would remain it is drawn alone without dots. Text already ending
            // in "..." has those dots treated as the ellipsis.
            if (textWidth > textProperties.getLength()) {
                while (textWidth > textProperties.getLength()) {
                    String originalText = text;
                    if (text.endsWith("...")) {
                        originalText = originalText.substring(0, originalText.length() - 3);
                    }

                    if (originalText.length() == 1) {
                        text = originalText;
                        textWidth = textPaint.measureText(text);
                        break;
                    }
                    text = originalText.substring(0, originalText.length() - 1) + "...";
                    textWidth = textPaint.measureText(text);
                }
            }
        } else {
            if (textWidth > textProperties.getLength()) {
                // For wrapped text this width becomes the layout width, so lines break within the
                // length.
                textWidth = textProperties.getLength();
            }
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // Matched case-insensitively; "center" and "right" move x left by half or all of the
        // width, and any other value keeps x as the left edge.
        switch(textProperties.getAlignment().toLowerCase()) {
            case "center":
                alignment = Layout.Alignment.ALIGN_CENTER;
                x -= textWidth/2;
                break;
            case "right":
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                x -= textWidth;
                break;
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Half of ascent minus half of descent: a baseline at y + yText centres the glyph box on
        // y. Ascent -28 and descent 7 give 10.5, so the text spans y - 17.5 to y + 17.5.
        float yText = Math.abs(fm.ascent) / 2 - Math.abs(fm.descent) / 2;

        if (textProperties.hasLineBreak()) {
            // Wrapped text is moved up by half its layout height so the block is centred on y;
            // save and restore keep the translation from reaching later draws.
            StaticLayout textLayout = new StaticLayout(text, textPaint, (int) textWidth, alignment, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(x, (y - textLayout.getHeight() / 2));
            textLayout.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawText(text, x, y + yText, textPaint);
        }

        // Second pass paints the outline over the fill. A stroke width of 0 draws a one-pixel
        // hairline in Android, so the colour is made transparent to hide it.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(textProperties.getStrokeWidth());
        textPaint.setColor(textProperties.getStrokeWidth() == 0? Color.TRANSPARENT : parseHexColor(textProperties.getStrokeColor()));
        textPaint.setShadowLayer(
                textProperties.getShadowBlur() == 0? textProperties.getShadowBlur() + 1 : textProperties.getShadowBlur(),
                textProperties.getShadowOffsetX(),
                textProperties.getShadowOffsetY(),
                parseHexColorWithOpacity(textProperties.getShadowColor(), textProperties.getShadowOpacity()));
        if (textProperties.hasLineBreak()) {
            StaticLayout textLayout = new StaticLayout(text, textPaint, (int) textWidth, alignment, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(x, (y - textLayout.getHeight() / 2));
            textLayout.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawText(text, x, y + yText, textPaint);
        }
    }

    /**
     * Returns a new bitmap for the screen and frame orientations. opo in portrait with VERTICAL
     * turns it -90 degrees about its centre and scales by width over height (0.5625 for
     * 1080x1920). VERTICAL, HORIZONTAL, VERTICAL_HORIZONTAL in portrait and HORIZONTAL_VERTICAL in
     * landscape keep their layout, with special cases below. Every other combination gets a
     * quarter turn shifted by the alignments.
     */
    public static Bitmap renderIntoOrientation(Bitmap bitmap, Frame frame, ScreenOrientation screenOrientation, boolean opo) {
        Orientation orientation = frame.getFrameProperties().getOrientation();
        HorizontalAlignment horizontalAlignment = frame.getFrameProperties().getHorizontalAlignment();
        VerticalAlignment verticalAlignment = frame.getFrameProperties().getVerticalAlignment();
        if (opo && screenOrientation.isPortrait() && orientation == Orientation.VERTICAL) {
            Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(mutableBitmap);
            Matrix rotMatrix = new Matrix();
            float cx = bitmap.getWidth()/2.0f;
            float cy = bitmap.getHeight()/2.0f;
            float scale = (float) bitmap.getWidth()/bitmap.getHeight();
            rotMatrix.postRotate(-90, cx, cy);
            rotMatrix.postScale(scale, scale, cx, cy);
            canvas.drawBitmap(bitmap, rotMatrix, null);
            return mutableBitmap;
        } else if ((orientation == Orientation.VERTICAL ||
                orientation == Orientation.HORIZONTAL ||
                (screenOrientation.isPortrait() && orientation == Orientation.VERTICAL_HORIZONTAL) ||
                (!screenOrientation.isPortrait() && orientation == Orientation.HORIZONTAL_VERTICAL))) {
            // In reverse landscape, HORIZONTAL and HORIZONTAL_VERTICAL frames are turned 180
            // degrees.
            if (screenOrientation == ScreenOrientation.REVERSE_LANDSCAPE &&
                    (orientation == Orientation.HORIZONTAL || orientation == Orientation.HORIZONTAL_VERTICAL)) {
                Matrix matrix = new Matrix();
                matrix.postRotate(180);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else if(opo && screenOrientation.isPortrait() && orientation == Orientation.VERTICAL_HORIZONTAL) {
                Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(mutableBitmap);
                Matrix matrix = new Matrix();
                float scale = (float) bitmap.getWidth()/bitmap.getHeight();
                // Scales by the square of width over height about the centre; 1080x1920 gives
                // 0.31640625.
                matrix.postScale(scale * scale, scale * scale, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
                canvas.drawBitmap(bitmap, matrix, null);
                return mutableBitmap;
            }

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());

        } else {
            // Reached by HORIZONTAL_VERTICAL in portrait, VERTICAL_HORIZONTAL in landscape, and
            // any other orientation value.
            Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(mutableBitmap);
            Matrix rotMatrix = new Matrix();
            int offsetX = 0;
            int offsetY = 0;
            if(orientation == Orientation.HORIZONTAL_VERTICAL) {

                // Pivoting at (w/2, w/2) makes a -90 turn map (x, y) to (y, w - x), so the turned
                // image starts at the origin and spans height by width. For 1080x1920, CENTER
                // gives offsetX -420 and MIDDLE gives offsetY 420.
                rotMatrix.postRotate(-90, bitmap.getWidth() / 2, bitmap.getWidth() / 2);
                if(horizontalAlignment == HorizontalAlignment.CENTER) {
                    offsetX = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                } else if(horizontalAlignment == HorizontalAlignment.RIGHT) {
                    offsetX = bitmap.getWidth() - bitmap.getHeight();
                }

                if(verticalAlignment == VerticalAlignment.MIDDLE) {
                    offsetY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                } else if(verticalAlignment == VerticalAlignment.BOTTOM) {
                    offsetY = bitmap.getHeight() - bitmap.getWidth();
                }
            } else {
                if(screenOrientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                    // Same -90 turn, but here horizontal alignment sets offsetY and vertical
                    // alignment sets offsetX.
                    rotMatrix.postRotate(-90, bitmap.getWidth()/2, bitmap.getWidth()/2);
                    if(horizontalAlignment == HorizontalAlignment.LEFT) {
                        offsetY = bitmap.getHeight() - bitmap.getWidth();
                    } else if(horizontalAlignment == HorizontalAlignment.CENTER) {
                        offsetY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    }

                    if(verticalAlignment == VerticalAlignment.MIDDLE) {
                        offsetX = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                    } else if(verticalAlignment == VerticalAlignment.BOTTOM) {
                        offsetX = bitmap.getWidth() - bitmap.getHeight();
                    }
                } else {
                    // +90 about the same pivot maps (x, y) to (w - y, x), so the turned image's
                    // right edge stays at x = w.
                    rotMatrix.postRotate(90, bitmap.getWidth()/2, bitmap.getWidth()/2);
                    if(horizontalAlignment == HorizontalAlignment.CENTER) {
                        offsetY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    } else if(horizontalAlignment == HorizontalAlignment.RIGHT) {
                        offsetY = bitmap.getHeight() - bitmap.getWidth();
                    }

                    if(verticalAlignment == VerticalAlignment.MIDDLE) {
                        offsetX = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    } else if(verticalAlignment == VerticalAlignment.BOTTOM) {
                        offsetX = bitmap.getHeight() - bitmap.getWidth();
                    }
                }
            }

            // Applied after the rotation, so offsets are in output pixels; opo in portrait then
            // scales by width over height about the centre.
            rotMatrix.postTranslate(offsetX, offsetY);
            if(opo && screenOrientation.isPortrait()) {
                float scale = ((float) bitmap.getWidth()/bitmap.getHeight());
                rotMatrix.postScale(scale, scale, bitmap.getWidth()/2.0f, bitmap.getHeight()/2.0f);
            }
            canvas.drawBitmap(bitmap, rotMatrix, null);
            return mutableBitmap;
        }
    }
}
