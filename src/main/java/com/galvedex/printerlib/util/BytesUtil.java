package com.galvedex.printerlib.util;

import android.graphics.Bitmap;

import com.galvedex.print.serial.HexUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BytesUtil {
    /**
     * First byte of a reply to ESC/POS's GS g 2 and GS I queries; the value follows as ASCII up to
     * a NUL.
     */
    public static final byte REPLY_HEADER = 0x5F;

    /**
     * a followed by b, in a new array.
     */
    public static byte[] byteMerger(byte[] a, byte[] b) {
        byte[] merged = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    /**
     * Index of the first b in data, or -1.
     */
    public static int indexOf(byte[] data, byte b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether data holds b.
     */
    public static boolean contains(byte[] data, byte b) {
        return indexOf(data, b) != -1;
    }

    public static boolean bytesEquals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static String bytesToHex(byte[] bytes) {
        return HexUtils.bytesToHex(bytes);
    }

    /**
     * The bitmap as a GS v 0 raster command.
     */
    public static byte[] getPixelsByBitmap(Bitmap bitmap) {
        return BmpUtils.printDiskImagefile(BmpUtils.getPixelsByBitmap(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Reads the value from a query reply: the ASCII bytes after the header up to the NUL. A
     * number keeps only its digits. Without a header the reply holds no value and "" comes back.
     */
    public static String readBufferBytesAnalysis(boolean isNumber, byte[] reply) {
        int start = indexOf(reply, REPLY_HEADER) + 1;
        if (start == 0) {
            return "";
        }
        int end = start;
        while (end < reply.length && reply[end] != 0) {
            end++;
        }
        String value = new String(reply, start, end - start, StandardCharsets.US_ASCII);
        return isNumber ? value.replaceAll("[^0-9]", "") : value.trim();
    }
}
