/*
 * Encodes bytes as standard Base64 with padding, all on one line.
 */
package com.norronia.mdm;

import android.util.Base64;

/** Base64 without line breaks, for values that go into HTTP headers and URLs. */
public class EncodingUtils {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
