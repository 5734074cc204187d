package com.galvedex.print.serial;

import com.galvedex.print.io.TextRenderer;

/**
 * Hex text to bytes and back.
 */
public class HexUtils {
    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String bytesToHex(byte[] bytes) {
        return TextRenderer.bytesToHex(bytes);
    }

    /**
     * Spaces are ignored; an odd digit count takes the last digit as a byte of its own.
     */
    public static byte[] hexToBytes(String hex) {
        String digits = hex.replace(" ", "");
        byte[] bytes = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int end = Math.min(digits.length(), i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, end), 16);
        }
        return bytes;
    }
}
