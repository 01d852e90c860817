/*
 * Two modes of searching: typed text, or smart search with the text field hidden.
 */
package com.pelvovel.cameraplus.ui.search;

public enum SearchMode {
    DEFAULT,
    SMART_SEARCH
}
