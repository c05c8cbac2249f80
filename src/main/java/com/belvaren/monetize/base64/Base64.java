package com.belvaren.monetize.base64;

/**
 * Base64 of a payload (meta info and product names sent to the server), on one line.
 */
public class Base64 {
    public static String encode(byte[] data) {
        // NO_WRAP keeps the whole encoding on one line, with no line breaks and no trailing
        // newline.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
