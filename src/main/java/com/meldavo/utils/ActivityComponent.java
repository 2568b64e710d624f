package com.meldavo.utils;

import android.os.Bundle;

/**
 * Base type for helpers that follow the lifecycle of the screen owning them; the owner forwards
 * its own lifecycle calls.
 */
public abstract class ActivityComponent {

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    /**
     * Each subclass decides which MemoryCache it returns, whether shared or its own.
     */
    public abstract MemoryCache getMemoryCache();
}
