package com.calvotro.daysmatter.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of text with a key made from a key string by SHA-256. The result is Base64
 * on one line: a random 12-byte nonce followed by the cipher text and its tag. GCM checks the tag,
 * so decrypting with a wrong key or changed text throws.
 */
public class EncryptHelper {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String key, String text) throws Exception {
        byte[] nonce = new byte[NONCE_LENGTH];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, nonce));
        byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] out = new byte[NONCE_LENGTH + sealed.length];
        System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
        System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, in, 0, NONCE_LENGTH));
        byte[] plain = cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);
        return new String(plain, "UTF-8");
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }
}
