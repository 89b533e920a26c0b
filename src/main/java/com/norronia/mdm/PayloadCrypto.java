/*
 * Generates random AES keys and seals or opens UTF-8 strings with AES-GCM. encrypt draws a fresh
 * 12-byte IV on every call and returns Base64 of the IV followed by the ciphertext and its 16-byte
 * tag. decrypt reads the IV back from the first 12 bytes of that same layout. Keys from
 * generateKey are 16 bytes, so the cipher is AES-128, and both sides must use the same key string.
 */
package com.norronia.mdm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the payloads exchanged with the MDM server: AES-GCM under a fresh random key per
 * request. Keys and ciphertexts are URL-safe Base64 without padding, since both go into a form
 * body unencoded. A wrong key fails the authentication tag and throws.
 */
public class PayloadCrypto {
    private static final SecureRandom random = new SecureRandom();
    private static final int IV_LENGTH = 12;

    public static String generateKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    public static String encrypt(String plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] data = ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static String decrypt(String data, String key) throws GeneralSecurityException {
        // trim drops surrounding whitespace, such as a trailing newline in a form value. The
        // decoder throws IllegalArgumentException on characters outside the URL-safe alphabet.
        byte[] bytes = Base64.getUrlDecoder().decode(data.trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
        // For example, a 5-byte plaintext was sealed into 12 + 5 + 16 = 33 bytes, so the 21 bytes
        // after the IV go to the tag check and decryption.
        byte[] plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) {
        return new SecretKeySpec(Base64.getUrlDecoder().decode(key.trim()), "AES");
    }
}
