/*
 * Frame item for a free-form text entry that carries its starting text. Its id and name are fixed
 * constants, while its key is a random six-character string made once per instance, so two items
 * with the same text still have different keys.
 */
package com.pelvovel.cameraplus.ui.fft;

import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.cameraplus.ui.common.FrameItem;

public class FreeFormTextFrameItem extends FrameItem {

    private String initialText;
    private String randomKey;

    public FreeFormTextFrameItem(String text) {
        super(null, null);
        this.initialText = text;
        this.randomKey = StringUtils.createRandomString(6);
    }
    
    @Override
    public String getId() {
        return "-102";
    }

    public String getInitialText() {
        return initialText;
    }
    
    @Override
    public String getKey() {
        return this.randomKey;
    }

    @Override
    public String getName() {
        return "free_form_text";
    }
}
