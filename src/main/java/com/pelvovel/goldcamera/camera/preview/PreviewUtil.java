package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import androidx.annotation.NonNull;

import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;
import com.pelvovel.goldcamera.camera.FlashState;

import java.nio.ByteBuffer;

public class PreviewUtil {

    /**
     * Create a byte array image of NV21 format from one Image image of YUV format
     *
     * @param image     Image image of YUV format
     * @param nv21Bytes byte array, in which the image of NV21 will be saved
     * @param rowBuffer temporary byte array, to save the data of each row in a plane
     */
    public static void Yuv420ImageToNV21Data(@NonNull Image image, byte[] nv21Bytes, byte[] rowBuffer) {
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        // Planes beyond the third keep the offset and stride left by the previous plane
        int channelOffset = 0;
        int outputStride = 1;

        for (int i = 0; i < planes.length; ++i) {
            switch (i) {
                case 1:
                    // NV21 is the Y plane followed by interleaved V and U. Plane 1 (U) goes to odd
                    // offsets and plane 2 (V) to even ones. For 640x480, V starts at 307200, U at
                    // 307201, and the output ends at 460800.
                    channelOffset = width * height + 1;
                    break;
                case 2:
                    channelOffset = width * height;
                    break;
                case 0:
                    channelOffset = 0;
                    break;
            }

            switch (i) {
                case 0:
                    outputStride = 1;
                    break;
                case 1:
                    outputStride = 2;
                    break;
                case 2:
                    outputStride = 2;
                    break;
            }

            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            // Chroma planes are subsampled by 2 in both directions. An odd width is truncated, so
            // 641 gives 320 chroma columns.
            int shift = (i == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;

            // The crop origin is halved for chroma planes.
            buffer.position((crop.top >> shift) * rowStride + (crop.left >> shift) * pixelStride);

            for (int row = 0; row < h; ++row) {
                int length;
                // Fast path: contiguous source bytes with a contiguous destination allow one bulk
                // copy per row.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(nv21Bytes, channelOffset, w);
                    channelOffset += w;
                } else {
                    // Reads only up to the last sample of the row. The last row of a plane may not
                    // have trailing padding, so reading a full rowStride could run past the
                    // buffer.
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowBuffer, 0, length);

                    for (int col = 0; col < w; ++col) {
                        nv21Bytes[channelOffset] = rowBuffer[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }

                // Padding is skipped only between rows. Seeking past the final row could move the
                // position beyond the buffer limit.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
    }

    /**
     * Apply zoom, autofocus, flash, effect and scene settings
     *
     * @param requestBuilder capture request builder
     * @param lockFocus      selects continuous-picture focus and always-flash instead of continuous-video focus and torch
     */
    public static void applyCaptureSettings(@NonNull CaptureRequest.Builder requestBuilder, @NonNull PreviewConfig previewConfig, boolean lockFocus) {
        // AUTO is the default. It is switched to USE_SCENE_MODE below only if a scene mode is set.
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        if (previewConfig.getMeteringRectangle() == null) {
            if (lockFocus)
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            else
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // The regions are cleared so that a tap-to-focus region left on a reused builder does
            // not linger.
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{previewConfig.getMeteringRectangle()});
        }
        // The torch branch below is the only path that turns the flash on through FLASH_MODE. All
        // other flash behaviour goes through the AE mode.
        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        if (previewConfig.getFlashState() == FlashState.AUTO)
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        else if (previewConfig.getFlashState() != FlashState.ON)
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        else if (lockFocus)
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        else {
            // Video cannot use an AE flash mode for continuous light, so flash ON becomes a torch
            // with auto-exposure.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, previewConfig.getEffect());
        boolean lol=false;
        if (previewConfig.isEnableHdr()) {
            //CONTROL_SCENE_MODE_HDR requires CONTROL_MODE be set to USE_SCENE_MODE, not CONTROL_MODE_AUTO
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP_MR1) {
                requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_HDR);
                lol = true;
            }
        }
        // This is set after HDR, so a non-disabled mode from the config replaces the HDR scene
        // mode.
        if (previewConfig.getMode() != CameraMetadata.CONTROL_SCENE_MODE_DISABLED) {
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, previewConfig.getMode());
            lol = true;
        }
        if (lol)
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
        else
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        // With no zoom rect the crop region is left as it is, so a crop set earlier on the same
        // builder stays.
        if (previewConfig.getZoomRect() != null) {
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, previewConfig.getZoomRect());
        }
    }

    /**
     * Create photo and video camera configs from the preview config and (re)create the image readers
     * when their size does not match the chosen sizes.
     *
     * @param sharedProperties properties to populate
     * @param cameraInfo       info of the opened camera
     * @param previewConfig    requested preview configuration
     */
    public static void populateProperties(@NonNull SharedProperties sharedProperties, @NonNull CameraInfo cameraInfo, @NonNull PreviewConfig previewConfig) {
        // Photo and video configs share rotation and fps and differ only in their requested size.
        CameraConfig photoConfig = CameraConfig.createCameraConfig(cameraInfo, previewConfig.getDisplayRotation(), previewConfig.getPhotoSize(), previewConfig.getFps());
        CameraConfig videoConfig = CameraConfig.createCameraConfig(cameraInfo, previewConfig.getDisplayRotation(), previewConfig.getVideoSize(), previewConfig.getFps());
        // Readers are recreated only when the chosen size changes, and the replaced one is closed;
        // otherwise the existing instance is kept.
        if (sharedProperties.getPhotoImageReader() == null || (sharedProperties.getPhotoImageReader().getWidth() != photoConfig.getBestSize().getWidth() || sharedProperties.getPhotoImageReader().getHeight() != photoConfig.getBestSize().getHeight())) {
            if (sharedProperties.getPhotoImageReader() != null)
                sharedProperties.getPhotoImageReader().close();
            sharedProperties.setPhotoImageReader(ImageReader.newInstance(photoConfig.getBestSize().getWidth(), photoConfig.getBestSize().getHeight(), ImageFormat.JPEG, 1));
        }
        if (sharedProperties.getVideoImageReader() == null || (sharedProperties.getVideoImageReader().getWidth() != videoConfig.getBestSize().getWidth() || sharedProperties.getVideoImageReader().getHeight() != videoConfig.getBestSize().getHeight())) {
            if (sharedProperties.getVideoImageReader() != null)
                sharedProperties.getVideoImageReader().close();
            sharedProperties.setVideoImageReader(ImageReader.newInstance(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight(), ImageFormat.YUV_420_888, 2));
        }
        sharedProperties.setPhotoConfig(photoConfig);
        sharedProperties.setVideoConfig(videoConfig);
        sharedProperties.setPreviewConfig(previewConfig);
    }

}
