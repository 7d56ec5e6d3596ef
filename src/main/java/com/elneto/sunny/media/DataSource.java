/*
 * Contract for a media source that loads sets and per-set items into a MediaFeed, refreshes, shuts
 * down and exposes its thumbnail cache.
 */
package com.elneto.sunny.media;

public interface DataSource {

    public void loadMediaSets(final MediaFeed mediaFeed);

    public void loadItemsForSet(final MediaFeed mediaFeed, final MediaSet mediaSet, final int generation, final int bucketId);

    public void refresh(final MediaFeed mediaFeed, final String[] uriPool);

    public void shutdown();

    public DiskCache getThumbnailCache();

    public String[] getDatabaseUris();

}
