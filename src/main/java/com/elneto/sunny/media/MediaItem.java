package com.elneto.sunny.media;

/**
 * One image of a media set. An mId of -1 marks an item without a store id.
 */
public class MediaItem {
    /**
     * Compare with -1 before using this value as a store id.
     */
    public long mId = -1L;
}
