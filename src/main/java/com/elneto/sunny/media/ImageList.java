/*
 * Plain holder of four public arrays; nothing here keeps their lengths in step.
 */
package com.elneto.sunny.media;

public class ImageList {
	public long[] thumbids;
	public long[] ids;
	public long[] timestamp;
	public int[] orientation;

}
