package com.elneto.sunny.tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Image loading options for lists.
 */
public class Options {

    /**
     * Options for images in list rows: cached in memory and on disk.
     */
    public static DisplayImageOptions getListOptions() {
        // Each call builds a new options object. Both caches are on, so rows scrolled back into
        // view load without a new download.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
