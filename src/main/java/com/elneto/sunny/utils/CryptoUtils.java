/*
 * Encrypts and decrypts strings with AES in CBC mode, turning a text key into a 128-bit AES key by
 * hashing it. encode puts a fresh random IV in front of the ciphertext and Base64-encodes both
 * together. decode splits that same layout apart again, so a string from encode only opens with
 * decode and the same key string.
 */
package com.elneto.sunny.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密: 密钥由 key 字符串的 SHA-256 得到, 密文为 Base64(IV + 密文)
 */
public class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * This is also the AES block size; encode writes exactly this many leading IV bytes and decode
     * reads them back.
     */
    private static final int IV_LENGTH = 16;

    public static String encode(String key, String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call makes the same plain text under the same key give different
        // output each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * 解密失败(密钥不对或密文损坏)返回空串
     */
    public static String decode(String key, String cipherText) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key),
                    new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
            // Only the bytes after the IV are decrypted; a wrong key usually fails the padding
            // check, and that exception gives the empty result.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // Keeps the first 16 of the 32 SHA-256 bytes, which gives an AES-128 key; the same key
        // string always gives the same key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
