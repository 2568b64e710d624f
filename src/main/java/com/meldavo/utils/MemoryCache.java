package com.meldavo.utils;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Keeps loaded images by url; entries are held softly, so the system may reclaim them when memory
 * runs low and a reclaimed entry then counts as a miss.
 */
public class MemoryCache {

    /**
     * HashMap is not synchronized, so all calls must come from one thread.
     */
    private HashMap<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();

    public void put(String url, Drawable drawable) {
        // A put for a url already present replaces the earlier entry.
        cache.put(url, new SoftReference<Drawable>(drawable));
    }

    /**
     * Returns null when the url was never put, or its image has been reclaimed.
     */
    public Drawable get(String url) {
        SoftReference<Drawable> ref = cache.get(url);
        return ref == null ? null : ref.get();
    }

    public boolean isInCache(String url) {
        // A reclaimed entry reads as absent, though its reference stays in the map until clear.
        return get(url) != null;
    }

    public void clear() {
        cache.clear();
    }
}
