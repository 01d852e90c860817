/*
 * Assembles a Frame asynchronously from three repositories. Frame properties load first, and fonts
 * and frame images are requested only once properties have succeeded, because the font names come
 * from those properties. Each loadFrame call owns a LoadState that holds the partial results and
 * counts finished parts. Once properties, fonts and images have all reported success, it builds
 * the Frame and passes it to the callback; a failure before that passes null instead. The location
 * is fixed when loadFrame is called, falling back to the time controller's current one.
 */
package com.pelvovel.cameraplus.sdk.frame;

import android.util.ArrayMap;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.font.FontRepository;
import com.pelvovel.cameraplus.sdk.frameimage.FrameImageRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.FramePropertiesRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameLoader {
    private FramePropertiesRepository propertiesRepository;
    private FontRepository fontRepository;
    private FrameImageRepository frameImageRepository;
    private TimeController timeController;

    /**
     * Per-request accumulator shared by every repository callback of one loadFrame call.
     */
    private static class LoadState {
        private FrameInfo info;
        private SpaceTimeLocation location;
        private Callback<Frame> callback;
        /**
         * Counts successful parts; reaching 3 means properties, fonts and images are all in.
         */
        private AtomicInteger pendingParts;
        /**
         * Set once null has been delivered, so every later report is ignored.
         */
        private boolean finished;

        private FrameProperties properties;
        private File image;
        private File stickerImage;
        private Map<String, File> fonts;

        LoadState(FrameInfo info, SpaceTimeLocation location, Callback<Frame> callback) {
            this.info = info;
            this.location = location;
            this.callback = callback;
            this.pendingParts = new AtomicInteger();
        }

        // Properties, fonts and images each report once; the frame is built after all three succeed.
        void markPartDone(boolean success) {
            // Example: properties succeed (count 1), then the image fails, so null is delivered
            // and finished is set; the fonts' later success returns here without building a frame.
            if (!success || finished) {
                if (!finished) {
                    finished = true;
                    callback.onComplete(null);
                }
                return;
            }

            // The Frame constructor runs on whichever thread delivered the third successful
            // report.
            if (pendingParts.incrementAndGet() == 3) {
                callback.onComplete(new Frame(
                        info,
                        properties,
                        fonts,
                        image,
                        stickerImage,
                        location));
            }
        }
    }

    public FrameLoader(FramePropertiesRepository propertiesRepository,
                       FontRepository fontRepository,
                       FrameImageRepository frameImageRepository,
                       TimeController timeController) {
        this.propertiesRepository = propertiesRepository;
        this.fontRepository = fontRepository;
        this.frameImageRepository = frameImageRepository;
        this.timeController = timeController;
    }

    /**
     * Gathers the font names of visible text entries that name a non-empty font, in non-partner,
     * city, time, date order; the same name can appear more than once.
     */
    private List<String> collectFontNames(FrameProperties props) {
        List<String> fontNames = new ArrayList<>();
        TextProperties tp = props.getNonPartner();
        if (tp != null && tp.isVisible() && tp.getFont() != null && tp.getFont().length() > 0) {
            fontNames.add(tp.getFont());
        }
        tp = props.getCity();
        if (tp != null && tp.isVisible() && tp.getFont() != null && tp.getFont().length() > 0) {
            fontNames.add(tp.getFont());
        }
        tp = props.getTime();
        if (tp != null && tp.isVisible() && tp.getFont() != null && tp.getFont().length() > 0) {
            fontNames.add(tp.getFont());
        }
        tp = props.getDate();
        if (tp != null && tp.isVisible() && tp.getFont() != null && tp.getFont().length() > 0) {
            fontNames.add(tp.getFont());
        }
        return fontNames;
    }

    private void onPropertiesLoaded(LoadState loadState, Resource result) {
        if (result.getStatus() == Resource.Status.SUCCESS) {
            loadState.properties = (FrameProperties)result.getData();
            // Properties count as the first of the three parts before fonts and images are
            // started.
            loadState.markPartDone(true);

            loadFonts(loadState);
            loadFrameImages(loadState);
        } else {
            loadState.markPartDone(false);
        }
    }

    private void loadFonts(LoadState loadState) {
        List<String> fontNames = collectFontNames(loadState.properties);
        // Each successful font is stored under its name, so a repeated name just overwrites its
        // own entry.
        loadState.fonts = new ArrayMap<>(fontNames.size());

        AtomicInteger count = new AtomicInteger();
        for (String name : fontNames) {
            // A failed font is left out of the map but still counted, so font errors never fail
            // the frame.
            fontRepository.loadFont(name, result -> {
                if (result.getStatus() == Resource.Status.SUCCESS) {
                    loadState.fonts.put(name, result.getData());
                }
                if (count.incrementAndGet() == fontNames.size()) {
                    loadState.markPartDone(true);
                }
            });
        }

        // With no fonts the loop starts no loads and so no callback will report, so the part is
        // marked done here.
        if (fontNames.size() == 0) {
            loadState.markPartDone(true);
        }
    }

    private void loadFrameImages(LoadState loadState) {
        if (loadState.info.getContentType() == ContentType.STICKER) {
            // Stickers need both the background and the sticker image; count reaches 2 once both
            // have arrived successfully.
            AtomicInteger count = new AtomicInteger();
            frameImageRepository.loadFrameImage(loadState.info, ContentType.DEFAULT, result -> {
                // The background result's status is not checked, so a failed background still
                // counts, and image takes whatever data that result carries.
                loadState.image = result.getData();
                if (count.incrementAndGet() == 2) {
                    loadState.markPartDone(true);
                }
            });
            frameImageRepository.loadFrameImage(loadState.info, ContentType.STICKER, result -> {
                if (result.getStatus() == Resource.Status.SUCCESS) {
                    loadState.stickerImage = result.getData();
                    if (count.incrementAndGet() == 2) {
                        loadState.markPartDone(true);
                    }
                    return;
                }
                // For a sticker, only a failed sticker image fails the whole load.
                loadState.markPartDone(false);
            });
        } else {
            frameImageRepository.loadFrameImage(loadState.info, ContentType.DEFAULT, result -> {
                if (result.getStatus() == Resource.Status.SUCCESS) {
                    loadState.image = result.getData();
                    loadState.markPartDone(true);
                } else {
                    loadState.markPartDone(false);
                }
            });
        }
    }

    public void loadFrame(FrameInfo info, Callback<Frame> callback) {
        loadFrame(info, null, callback);
    }

    public void loadFrame(FrameInfo info, SpaceTimeLocation location, Callback<Frame> callback) {
        LoadState loadState = new LoadState(
                info,
                location == null ? timeController.getCurrentSpaceTimeLocation() : location,
                callback);

        propertiesRepository.loadFrameProperties(info, result ->
                onPropertiesLoaded(loadState, result));
    }
}
