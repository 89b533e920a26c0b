/*
 * Wraps the default SharedPreferences of the given context in static one-line reads and writes,
 * and every call looks the preferences up again. Writes use commit, so they reach storage on the
 * calling thread before returning.
 */
package lib.pref.util;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads and writes the lock settings in the default shared preferences. */
public class PreferenceUtils {
    /** An empty hash means no PIN is stored. */
    public static final String DEFAULT_PINCODE_SHA1 = "";
    /** An empty hash means no pattern is stored. */
    public static final String DEFAULT_PATTERN_SHA1 = "";
    /** The pattern is drawn visibly unless the user turned that off. */
    public static final boolean DEFAULT_VALUE = true;

    public static String getString(String key, String defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void remove(String key, Context context) {
        // Once a key is removed, later reads get back whatever default the caller passes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
