package com.elneto.sunny.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names for files cached on disk.
 */
public class ImageCache {

    /**
     * Turns a key such as a URL into a name that is safe as a file name: the hex MD5 of the key,
     * or its hashCode when MD5 is not available.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, UTF-8 on Android, so a given key always
            // hashes the same.
            mDigest.update(key.getBytes());
            // A 16-byte MD5 gives a 32-character lowercase hex name.
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the decimal hashCode and may be negative, such as "-12345".
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // 0xFF & turns the signed byte into 0-255, so byte -1 gives "ff", not a negative
            // value.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            // Pads a single digit so each byte takes two characters: 0x0a gives "0a", not "a".
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
