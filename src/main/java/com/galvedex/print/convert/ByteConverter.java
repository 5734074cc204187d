package com.galvedex.print.convert;

import com.galvedex.print.serial.HexUtils;

public class ByteConverter {
    /**
     * Hex text, such as "1B 40", to the bytes it names.
     */
    public static byte[] toBytes(String hex) {
        return HexUtils.hexToBytes(hex);
    }
}
