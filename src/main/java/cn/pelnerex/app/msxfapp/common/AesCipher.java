/*
 * Both methods build a fresh Cipher per call, derive the key through keyOf, and share the
 * IV-then-cipher-text layout, so decrypt reads exactly what encrypt writes.
 */
package cn.pelnerex.app.msxfapp.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over UTF-8 text. The 256-bit key is the SHA-256 of the key string, and
 * the output is Base64 (no line breaks) of a random 16-byte IV followed by the cipher text.
 * Both directions answer "" when they cannot.
 */
public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec keyOf(String key) throws Exception {
        // SHA-256 always yields 32 bytes, so any key string, short or long, becomes an AES-256
        // key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    public String encrypt(String text, String key) {
        if (text == null || key == null || key.length() == 0) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call makes the same text encrypt differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
            // PKCS5 pads to whole 16-byte blocks, e.g. "abc" becomes 16 cipher bytes, 32 with the
            // IV, and 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public String decrypt(String base64, String key) {
        if (base64 == null || base64.length() == 0 || key == null || key.length() == 0) {
            return "";
        }
        try {
            // DEFAULT also accepts line breaks, so wrapped input still decodes.
            byte[] in = Base64.decode(base64, Base64.DEFAULT);
            // At most 16 bytes leaves no cipher block after the IV.
            if (in.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
