/*
 * Turns text into Base64 cipher text and back with AES in CBC mode. It also gives a keyed SHA-256
 * hash for values that must compare equal without being decrypted. encode and decode share
 * secretKey, so the same text key is needed both ways, and decode expects the IV-first layout that
 * encode writes.
 */
package com.dorrirel.AsthmaMD.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (names, stored credentials) with a text key: AES/CBC with a key taken from
 * the SHA-256 of the text key, and a random IV written in front of the cipher text, in Base64.
 */
public class EncryptHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES's block size; also the number of leading bytes decode takes as the IV.
     */
    private static final int IV_LENGTH = 16;

    public static String encode(String key, String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call makes the same plain text encode differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
        // Example: 5 bytes of UTF-8 pad to one 16-byte block, so 32 bytes go to Base64 as 44
        // characters.
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decode(String key, String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Input under 16 bytes fails here, and a wrong key usually fails the padding check in
        // doFinal; either way the exception goes to the caller.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
    }

    static String hash(String key, String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key.getBytes(UTF8));
        // The digest covers the key bytes followed by the text bytes, so the same text under
        // another key hashes differently.
        return Base64.encodeToString(digest.digest(text.getBytes(UTF8)), Base64.NO_WRAP);
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // SHA-256 yields 32 bytes, which makes this an AES-256 key from a text key of any length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
        return new SecretKeySpec(digest, "AES");
    }
}
