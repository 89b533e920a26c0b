/*
 * Triple-DES in CBC mode with PKCS7 padding, keyed from the raw bytes of the key and IV strings
 * given at construction. encrypt turns text into bytes, enciphers them and passes the result to
 * EncodingUtils.encode. decrypt Base64-decodes its input before deciphering, so it expects text in
 * that form. Every call builds a fresh Cipher, so an instance keeps no cipher state between calls.
 */
package com.norronia.mdm;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Des3Cipher {
    private String key;
    private String iv;

    public Des3Cipher(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }

    public String decrypt(String messageStr) throws InvalidAlgorithmParameterException
            , InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Both directions convert with the platform default charset, so a round trip gives back
        // the text only when both ends use the same default.
        byte[] message = messageStr.getBytes();
        byte[] keyBytes = this.key.getBytes();
        byte[] ivBytes = this.iv.getBytes();

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding");
        // DESede in CBC needs an 8-byte IV, or init throws InvalidAlgorithmParameterException; a
        // key length the provider rejects throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
        // Wrong key, wrong IV or damaged input usually surfaces here as BadPaddingException.
        byte[] plainText = cipher.doFinal(Base64.decode(message, Base64.DEFAULT));
        return new String(plainText);
    }

    public String encrypt(String messageStr) throws InvalidAlgorithmParameterException
            , InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] clearText = messageStr.getBytes();
        byte[] keyBytes = this.key.getBytes();
        byte[] ivBytes = this.iv.getBytes();

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
        byte[] encryptedClearText = cipher.doFinal(clearText);
        return EncodingUtils.encode(encryptedClearText);
    }
}
