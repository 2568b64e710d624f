package com.meldavo.utils;

import android.graphics.Bitmap;

/**
 * Receives a loaded image together with the url it was requested for.
 */
public interface ImageServiceListener {
    /**
     * The url lets one listener tell apart the results of several requests.
     */
    public void onImageDownloaded(String url, Bitmap bitmap);
}
