/*
 * Declares one call that deletes media at a Uri, returning a boolean.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.net.Uri;

public interface MediaDeleter {

    boolean delete(Uri src);
}
