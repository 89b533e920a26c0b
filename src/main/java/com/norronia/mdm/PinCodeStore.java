/*
 * Keeps a hash of the PIN in preferences under one key and verifies an entered PIN by hashing and
 * comparing strings. When the key is absent, reads fall back to
 * PreferenceUtils.DEFAULT_PINCODE_SHA1. isSet reports whether that value is non-empty. clear
 * deletes the key.
 */
package com.norronia.mdm;

import android.content.Context;
import android.text.TextUtils;

import com.galrodex.lock.pincode.PinCodeHelper;
import lib.pref.util.PreferenceUtils;

import java.util.ArrayList;

public class PinCodeStore {

	public static void clear(Context context) {
		PreferenceUtils.remove("pref_key_pincode_sha1", context);
    }

    public static boolean matches(ArrayList<Integer> pinCode, Context context) {
		// Digits are hashed as a list, so their order matters: 1,2,3,4 and 4,3,2,1 give different
		// hashes.
		return TextUtils.equals(PinCodeHelper.hashPinToString(pinCode), getStoredHash(context));
    }

    private static String getStoredHash(Context context) {
    	return PreferenceUtils.getString("pref_key_pincode_sha1", PreferenceUtils.DEFAULT_PINCODE_SHA1, context);
    }

    public static void save(ArrayList<Integer> pinCode, Context context) {
		PreferenceUtils.putString("pref_key_pincode_sha1", PinCodeHelper.hashPinToString(pinCode), context);
    }
    
    public static boolean isSet(Context context) {
    	return !TextUtils.isEmpty(getStoredHash(context));
    }
}
