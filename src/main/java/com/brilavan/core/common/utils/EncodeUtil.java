package com.brilavan.core.common.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes values sent as "?value=" query parameters: URL-safe Base64 of the UTF-8 bytes, on one
 * line.
 */
public class EncodeUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        // Null is encoded as the empty string, giving "".
        return encode((text == null ? "" : text).getBytes(UTF8));
    }

    public static String encode(byte[] data) {
        // URL_SAFE uses - and _ in place of + and /; NO_WRAP drops line breaks. Padding with = is
        // kept.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns the text's bytes unchanged: the SDK ships its assets in plain text, so there is
     * nothing to decode.
     */
    public static byte[] decode(String text) {
        return (text == null ? "" : text).getBytes(UTF8);
    }
}
