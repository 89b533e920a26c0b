/*
 * Keeps a hash of the unlock pattern in preferences under a single key, and checks an entered
 * pattern by hashing it the same way and comparing the two strings. When nothing is stored, reads
 * fall back to PreferenceUtils.DEFAULT_PATTERN_SHA1. isSet therefore only means the stored value
 * or that default is non-empty. clear removes the key.
 */
package com.norronia.mdm;

import android.content.Context;
import android.text.TextUtils;

import com.galrodex.lock.pattern.PatternUtils;
import com.galrodex.lock.pattern.PatternView;
import lib.pref.util.PreferenceUtils;

import java.util.List;

public class PatternStore {

	public static void clear(Context context) {
		PreferenceUtils.remove("pref_key_pattern_sha1", context);
    }

    public static boolean matches(List<PatternView.Cell> pattern, Context context) {
		// TextUtils.equals also treats two nulls as equal, so a null hash against a null stored
		// value counts as a match.
		return TextUtils.equals(PatternUtils.hashPattern(pattern), getStoredHash(context));
    }

    private static String getStoredHash(Context context) {
    	return PreferenceUtils.getString("pref_key_pattern_sha1", PreferenceUtils.DEFAULT_PATTERN_SHA1, context);
    }

    public static void save(List<PatternView.Cell> pattern, Context context) {
		PreferenceUtils.putString("pref_key_pattern_sha1", PatternUtils.hashPattern(pattern), context);
    }
    
    public static boolean isSet(Context context) {
    	return !TextUtils.isEmpty(getStoredHash(context));
    }
}
