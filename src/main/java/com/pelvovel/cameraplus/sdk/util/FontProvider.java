/*
 * Builds two lists at construction, typefaces and their file names, which stay index-aligned.
 * Arial from the app assets comes first. The rest are the files the FontRepository returns or,
 * when it returns none, the fonts under the assets fonts folder. In both cases Arial is skipped so
 * it appears once.
 */
package com.pelvovel.cameraplus.sdk.util;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.pelvovel.cameraplus.sdk.font.FontRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FontProvider {
    private Resources resources;
    private FontRepository fontRepository;
    private List<Typeface> typefaces;
    private List<String> fontNames;

    public FontProvider(Resources resources, FontRepository fontRepository) {
        this.resources = resources;
        this.fontRepository = fontRepository;
        this.typefaces = new ArrayList<>();
        this.fontNames = new ArrayList<>();
        loadFonts();
    }

    /**
     * An IOException, such as from listing the asset folder, is only logged, and the fonts added
     * before it stay in the lists.
     */
    private void loadFonts() {
        try {
            typefaces.add(Typeface.createFromAsset(resources.getAssets(), "fonts/Arial.ttf"));
            fontNames.add("Arial.ttf");
            List<File> fontFiles = fontRepository.getFontFileList();
            if (fontFiles.size() == 0) {
                Timber.d("Loading fonts from assets for FFT");
                loadAssetFonts();
            } else {
                Timber.d("Loading downloaded fonts from cache dir for FFT");
                for (File font : fontFiles) {
                    // Any file whose name contains Arial.ttf is skipped here, whereas the asset
                    // loop skips only an exact match.
                    if (font.getName().contains("Arial.ttf")) {
                        continue;
                    }
                    // Name and typeface are added together, so index i in getFontNames matches
                    // index i in getFontFiles.
                    fontNames.add(font.getName());
                    typefaces.add(Typeface.createFromFile(font));
                }
            }
        } catch (IOException ex) {
            Timber.e(ex);
        }
    }

    private void loadAssetFonts() throws IOException {
        AssetManager assetManager = resources.getAssets();
        for (String font : assetManager.list("fonts")) {
            if (font.equals("Arial.ttf")) {
                continue;
            }
            fontNames.add(font);
            typefaces.add(Typeface.createFromAsset(resources.getAssets(), "fonts/" + font));
        }
    }

    /**
     * Returns the provider's own list, not a copy, so a caller's changes show up in later calls.
     */
    public List<Typeface> getFontFiles() {
        return typefaces;
    }

    public List<String> getFontNames() {
        return fontNames;
    }
}
