/*
 * Plain pairing of a MediaItem list with a MediaSet, both public and unchecked.
 */
package com.elneto.sunny.media;

import java.util.ArrayList;

public class MediaBucket {
	public ArrayList<MediaItem> mediaItems;
	public MediaSet mediaSet;
}
