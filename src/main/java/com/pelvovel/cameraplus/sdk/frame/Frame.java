/*
 * Bundles a frame's check-in info, layout properties, fonts, image files and space-time location,
 * and derives a key for the frame as it will be rendered. The short constructor sets only info, id
 * and key. The full one fills the text of each visible city, date, time and non-partner entry from
 * the location and info, and collects those entries in frameTexts in that order. It then mixes a
 * SHA-1 of their texts into the key, so the same frame showing different text gets a different
 * key.
 */
package com.pelvovel.cameraplus.sdk.frame;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class Frame {
    /**
     * Always starts with "f_", the id and the content type; only the full constructor may append a
     * hash of the visible texts.
     */
    private String key;
    private String id;
    private FrameInfo info;
    private FrameProperties properties;
    /**
     * Holds only visible entries, in city, date, time, non-partner order; stays null when the
     * short constructor is used.
     */
    private List<TextProperties> frameTexts;
    private Map<String, File> fontMap;
    private File imageFile;
    private File stickerFile;
    private SpaceTimeLocation spaceTimeLocation;

    /**
     * Leaves properties, texts, fonts, files and location null, so the key here never carries a
     * text hash.
     */
    public Frame(FrameInfo info) {
        this.info = info;
        this.id = Integer.toString(info.getId());
        this.key = "f_" + this.id + info.getContentType();
    }

    /**
     * properties must be non-null because its entries are read unconditionally, and the
     * TextProperties it holds get their text overwritten; location is dereferenced only when city,
     * date or time is visible.
     */
    public Frame(FrameInfo info, FrameProperties properties,
                 Map<String, File> fontMap, File imageFile, File stickerFile, SpaceTimeLocation location) {
        this.info = info;
        this.properties = properties;
        this.fontMap = fontMap;
        this.imageFile = imageFile;
        this.stickerFile = stickerFile;
        this.spaceTimeLocation = location;
        this.id = Integer.toString(info.getId());

        frameTexts = new ArrayList<>();
        if (properties.getCity() != null && properties.getCity().isVisible()) {
            properties.getCity().setText(location.getGeoLocation().getCity());
            frameTexts.add(properties.getCity());
        }
        if (properties.getDate() != null && properties.getDate().isVisible()) {
            String format = properties.getDate().getFormat() == null ?
                    "yyyy-MM-dd" :
                    properties.getDate().getFormat();
            // A pattern that SimpleDateFormat rejects is logged with the raw format and rethrown,
            // so the constructor fails rather than yield a frame without its date.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                // Formats in the location's time zone with the US locale.
                dateFormat.setTimeZone(location.getTimeZone());
                properties.getDate().setText(dateFormat.format(location.getDate()));
                frameTexts.add(properties.getDate());
            } catch (Exception e) {
                Timber.e("Invalid date format %s", properties.getDate().getFormat());
                Timber.e(e);
                throw e;
            }
        }

        if (properties.getTime() != null && properties.getTime().isVisible()) {
            // "A" in the format asks for an upper-case AM/PM marker, "a" for a lower-case one
            final boolean lowerCaseMarker;
            String format;
            // With no format the marker counts as lower-case, but "HH:mm:ss" has no "a", so the
            // am/pm step below is skipped.
            if (properties.getTime().getFormat() == null) {
                lowerCaseMarker = true;
                format = "HH:mm:ss";
            } else {
                format = properties.getTime().getFormat();
                // SimpleDateFormat has no "A" letter, so it is swapped for "a": "h:mm A" becomes
                // "h:mm a" and keeps "PM", while "h:mm a" stays as written and its "PM" is lowered
                // to "pm" below.
                lowerCaseMarker = !format.contains("A");
                if (!lowerCaseMarker)
                    format = format.replace("A", "a");
            }

            SimpleDateFormat dtf = new SimpleDateFormat(format, Locale.US);
            dtf.setTimeZone(location.getTimeZone());
            String timeString = dtf.format(location.getDate());
            // With the US locale the marker comes out as "AM" or "PM"; only the first kind found
            // is replaced.
            if (lowerCaseMarker && format.contains("a")) {
                if (timeString.contains("AM"))
                    timeString = timeString.replace("AM", "am");
                else if (timeString.contains("PM"))
                    timeString = timeString.replace("PM", "pm");
            }
            properties.getTime().setText(timeString);
            frameTexts.add(properties.getTime());
        }

        if (properties.getNonPartner() != null && properties.getNonPartner().isVisible()) {
            properties.getNonPartner().setText(info.getCampaignName());
            frameTexts.add(properties.getNonPartner());
        }

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append("f_")
                .append(id)
                .append(info.getContentType());

        // Texts are joined as "_" plus each text, e.g. "Oslo" and "09:30:00" give
        // "_Oslo_09:30:00", whose SHA-1 follows the content type with no separator; with no
        // visible text the key equals the short constructor's.
        if (frameTexts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (TextProperties tp : frameTexts) {
                sb.append("_").append(tp.getText());
            }
            keyBuilder.append(StringUtils.createSha1(sb.toString()));
        }

        this.key = keyBuilder.toString();
    }

    public Map<String, File> getFontMap() {
        return fontMap;
    }

    public FrameInfo getFrameInfo() {
        return info;
    }

    public FrameProperties getFrameProperties() {
        return properties;
    }

    public List<TextProperties> getFrameTexts() {
        return frameTexts;
    }

    public String getId() {
        return id;
    }

    public File getImageFile() { return imageFile; }

    public String getKey() {
        return key;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return spaceTimeLocation;
    }

    public File getStickerFile() {
        return stickerFile;
    }
}
