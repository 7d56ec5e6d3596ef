/*
 * Static helpers for intersecting MediaItem lists, searching and clearing arrays, and joining
 * String arrays. computeSortedIntersection fills a caller-owned slot array from one list and
 * probes it with items of the other. It falls back to the linear contains(ArrayList, MediaItem)
 * scan when needed, then empties the slot array so it can be reused. Items match when their
 * hashCode is equal and mId is not -1.
 */
package com.elneto.sunny.media;

import java.util.ArrayList;
import java.util.Arrays;

public final class ArrayUtils {

    public final static void computeSortedIntersection(final ArrayList<MediaItem> one,
            final ArrayList<MediaItem> another, int totalResultSize,
            final ArrayList<MediaItem> result, final MediaItem[] hash) {

        // The mask reaches every slot only when hash.length is a power of two; with 8 slots the
        // mask is 7, so a hashCode of 13 lands in slot 5.
        final int mask = hash.length - 1;
        // At most twice as many items as slots are hashed, and a later item in a taken slot
        // overwrites it; with 8 slots and 20 items only the first 16 go in.
        final int num = Math.min(another.size(), hash.length * 2);
        for (int i = 0; i < num; i++) {
            final MediaItem mediaItem = another.get(i);
            if (mediaItem != null)
                hash[mediaItem.hashCode() & mask] = mediaItem;
        }
        final int len = one.size();
        forloop: for (int i = 0; i < len; i++) {
            final MediaItem mediaItem = one.get(i);
            if (mediaItem != null) {
                MediaItem p;
                if (hash != null) {
                    p = hash[mediaItem.hashCode() & mask];
                } else {
                    p = null;
                }
                // An empty slot proves absence only when every item of another was hashed; a busy
                // slot with a different hashCode, or a partly hashed list, sends the item to the
                // linear scan.
                if (p != null || another.size() > num) {
                    if (p != null && p.mId != -1L && p.hashCode() == mediaItem.hashCode()) {
                        result.add(mediaItem);
                        // Pre-decrement means a starting limit of 0 or less never reaches 0, so
                        // such a limit leaves the result unbounded.
                        if (--totalResultSize == 0) {
                            break forloop;
                        }
                    } else if (contains(another, mediaItem)) {
                        result.add(mediaItem);
                        if (--totalResultSize == 0) {
                            break forloop;
                        }
                    }
                }
            }
        }
        Arrays.fill(hash, null);
    }


    // Assumes the array is not null
    public final static boolean contains(final Object[] array, final Object o) {
        boolean exists = false;
        if (o != null) {
            for (final Object element : array) {
                if (o.equals(element)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    // Assumes the array is not null
    public static void clear(final Object[] array) {
        final int size = array.length;
        for (int i = 0; i < size; i++) {
            array[i] = null;
        }
    }

    public final static boolean contains(final ArrayList<MediaItem> one, final MediaItem other) {
        final int size = one.size();
        boolean exists = false;
        // An item whose mId is -1 never matches; other must be non-null because its mId is read
        // before the loop.
        if (other.mId != -1L)
            forloop: for (int i = 0; i < size; i++) {
                final MediaItem mediaItem = one.get(i);
                if (mediaItem != null && other.hashCode() == mediaItem.hashCode()) {
                    exists = true;
                    break forloop;
                }
            }
        return exists;
    }

    /**
     * When only one side is null that array itself is returned, not a copy; with lengths 2 and 3
     * the new array has 5 slots and second starts at index 2.
     */
    public final static String[] addAll(final String[] first, final String[] second) {
        String[] result;
        if (first == null && second == null) {
            result = null;
        } else if (first == null) {
            result = second;
        } else if (second == null) {
            result = first;
        } else {
            final int firstLen = first.length;
            final int secondLen = second.length;
            result = new String[firstLen + secondLen];
            for (int i = 0; i < firstLen; i++) {
                result[i] = first[i];
            }
            for (int i = 0; i < secondLen; i++) {
                result[firstLen + i] = second[i];
            }
        }
        return result;
    }
}
