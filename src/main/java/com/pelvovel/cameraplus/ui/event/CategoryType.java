/*
 * Six named category kinds, from free-form text to audio tag.
 */
package com.pelvovel.cameraplus.ui.event;

public enum CategoryType {
    FREE_FORM_TEXT,
    TRENDING,
    AROUND_ME,
    AR,
    SEARCH,
    AUDIO_TAG
}
