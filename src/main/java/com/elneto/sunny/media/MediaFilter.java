/*
 * Abstract predicate; each subclass decides per MediaItem what pass returns.
 */
package com.elneto.sunny.media;

public abstract class MediaFilter {
	  public abstract boolean pass(MediaItem mediaItem);
}
