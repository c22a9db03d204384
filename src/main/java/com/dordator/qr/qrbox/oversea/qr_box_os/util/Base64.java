package com.dordator.qr.qrbox.oversea.qr_box_os.util;

/**
 * Base64 text of a byte array, on one line (no line breaks), handed on to android.util.Base64.
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
