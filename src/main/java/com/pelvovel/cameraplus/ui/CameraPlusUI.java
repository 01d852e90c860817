package com.pelvovel.cameraplus.ui;

import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.ui.gallery.MediaRepository;

/**
 * Static holder through which the ui screens reach the platform the app built, and the gallery
 * media list they share.
 */
public final class CameraPlusUI {

    private static CameraPlusPlatform platform;
    private static MediaRepository mediaRepository;

    private CameraPlusUI() {
    }

    /**
     * Runs on the main thread: the repository's constructor sets its LiveData. Called again with a
     * new platform when credentials are set, so the repository is rebuilt over the new audio tag
     * repository. Loading is left to the screens that show media.
     */
    public static void init(CameraPlusPlatform platform) {
        CameraPlusUI.platform = platform;
        mediaRepository = new MediaRepository(platform.getAudioTagRepository());
    }

    public static CameraPlusPlatform getPlatform() {
        return platform;
    }

    public static MediaRepository getMediaRepository() {
        return mediaRepository;
    }
}
