package com.elneto.sunny.media;

/**
 * Thumbnail cache handed out by a DataSource.
 */
public class DiskCache {
}
