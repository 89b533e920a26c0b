/*
 * Converts PIN digit lists to bytes by scaling each digit by factor + 1, which is 5 in the default
 * helpers, and back again by integer division. encodePin and parsePin wrap this in Base64 as a
 * reversible pair. hashPinToString hashes the scaled bytes with SHA-1 before Base64.
 */
package com.galrodex.lock.pincode;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class PinCodeHelper {
    private static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static ArrayList<Integer> decodePinWithFactor(String encodedPin, int factor) {
        byte[] data = fromBase64(encodedPin);
        return bytesToPin(data, factor);
    }

    /**
     * Integer division undoes the scaling: with factor 4, byte 35 becomes 35 / 5 = 7. Bytes are
     * signed, so a stored value above 127 reads back negative.
     */
    public static ArrayList<Integer> bytesToPin(byte[] data, int factor) {
        ArrayList<Integer> result = new ArrayList<>();
        for (byte b : data) {
            result.add(b / (factor + 1));
        }

        return result;
    }

    private static byte[] fromBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Factor 4 means each digit is multiplied by 5, so digits 0 to 9 map to bytes 0 to 45.
     */
    public static byte[] pinToBytes(ArrayList<Integer> pin) {
        return pinToBytesWithFactor(pin, 4);
    }

    public static byte[] pinToBytesWithFactor(ArrayList<Integer> pin, int factor) {
        int length = pin.size();
        byte[] data = new byte[length];

        for (int i = 0; i < length; ++i) {
            // digit * factor + digit equals digit * (factor + 1), so 7 with factor 4 gives 35. The
            // byte cast keeps only the low 8 bits, so larger products wrap.
            data[i] = (byte) ((pin.get(i)) * factor + (pin.get(i)));
        }

        return data;
    }

    public static ArrayList<Integer> parsePin(String encodedPin) {
        return decodePinWithFactor(encodedPin, 4);
    }

    /**
     * Hashes the scaled bytes, not the raw digits, so every stored and compared hash must use the
     * same factor of 4.
     */
    public static byte[] hashPin(ArrayList<Integer> pin) {
        byte[] data = pinToBytes(pin);
        return sha1(data);
    }

    private static byte[] sha1(byte[] bytes) {
        try {
            // SHA-1 is required on every Java platform, so the checked exception is only rethrown
            // unchecked.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * NO_WRAP produces a single line with no line breaks. fromBase64 decodes with DEFAULT, which
     * accepts that output.
     */
    public static String hashPinToString(ArrayList<Integer> pin) {
        return toBase64(hashPin(pin));
    }

    /**
     * Not hashed, so parsePin can recover the digits; this is the form saved in instance state.
     */
    public static String encodePin(ArrayList<Integer> pin) {
        byte[] data = pinToBytes(pin);
        return toBase64(data);
    }
}
