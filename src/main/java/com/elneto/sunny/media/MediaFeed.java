package com.elneto.sunny.media;

/**
 * Receives the sets and items a DataSource loads.
 */
public class MediaFeed {
}
