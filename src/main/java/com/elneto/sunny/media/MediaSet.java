package com.elneto.sunny.media;

/**
 * A group of media items, such as one folder.
 */
public class MediaSet {
}
