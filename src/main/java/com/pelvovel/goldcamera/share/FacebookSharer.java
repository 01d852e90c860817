package com.pelvovel.goldcamera.share;

/**
 * Shares into the Facebook app.
 */
public class FacebookSharer extends AppSharer {

    public FacebookSharer() {
        super(ShareMethod.FACEBOOK, "com.facebook.katana", "Facebook");
    }
}
