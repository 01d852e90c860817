/*
 * Negative string ids for built-in items. NONE marks no item and is the default item_id in several
 * events.
 */
package com.pelvovel.cameraplus.ui.event;

public class StaticItemID {
    public static final String DATE_STAMP = "-100";
    public static final String FREE_FORM_TEXT = "-102";
    public static final String AUDIO_TAG = "-101";
    public static final String MULTI_FILTER_SHARE = "-103";
    public static final String NONE = "-99";
}
