/*
 * Four named UI states for the free-form text feature, with no behavior.
 */
package com.pelvovel.cameraplus.ui.fft;

public enum FreeFormTextUIMode {
    
    DEFAULT,
    
    FORMATTING,
    
    EDIT,
    
    NONE
}
