/*
 * Turns bytes into hex text by passing them to HexUtils.bytesToHex.
 */
package com.galvedex.print.util;

import com.galvedex.print.serial.HexUtils;

public class ByteFormatter {
    public static String format(byte[] bytes) {
        return HexUtils.bytesToHex(bytes);
    }
}
