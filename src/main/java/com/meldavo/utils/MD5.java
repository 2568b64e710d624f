package com.meldavo.utils;

/**
 * Formats digest bytes as text.
 */
public class MD5 {

    /**
     * Two lowercase hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String asHex(byte[] hash) {
        StringBuilder buf = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask drops the sign bits the shift keeps: (byte) 0xa0 >> 4 is -6, and masked it
            // is 10, "a".
            buf.append(Character.forDigit((b >> 4) & 0x0F, 16));
            buf.append(Character.forDigit(b & 0x0F, 16));
        }
        return buf.toString();
    }
}
