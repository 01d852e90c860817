package com.pelvovel.goldcamera.share;

/**
 * Shares into the Instagram app.
 */
public class InstagramSharer extends AppSharer {

    public InstagramSharer() {
        super(ShareMethod.INSTAGRAM, "com.instagram.android", "Instagram");
    }
}
