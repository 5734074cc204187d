package com.galvedex.printerlib.print;

import com.galvedex.print.serial.PrinterBuffer;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.printerlib.util.BarcodeEncoder;
import com.galvedex.printerlib.util.BytesUtil;

import com.google.zxing.MultiFormatWriter;

import java.nio.charset.StandardCharsets;

/**
 * Writes to the SPI printer and builds printer barcode commands.
 */
public class PrintUtils {
    public static PrintUtils instance;
    /**
     * The last status that the status thread reported.
     */
    public static volatile int printStatus = -1;

    public static synchronized PrintUtils getInstance() {
        if (instance == null) {
            instance = new PrintUtils();
        }
        return instance;
    }

    public static void setPrintStatus(int status) {
        printStatus = status;
    }

    /**
     * Through PrinterBuffer: queued behind what it holds, then written out.
     */
    public void printSPISelfByte(byte[] bytes) {
        PrinterBuffer.prepare();
        synchronized (PrinterBuffer.class) {
            PrinterBuffer.buffer.write(bytes, 0, bytes.length);
            PrinterBuffer.flush();
        }
    }

    /**
     * Straight to the port.
     */
    public void printSPISelfBytePrint(byte[] bytes) {
        PrinterBuffer.writePort(SerialControl.getInstance(), bytes);
    }

    /**
     * The GS k command (function B, m = 65 + type) printing code as the barcode of that type,
     * numbered as in BarcodeEncoder; null for an unknown type or content the type refuses.
     * CODE128 content without a code set gets code set B.
     */
    public static byte[] getPrintCode(int type, String code) {
        if (type < 0 || type >= BarcodeEncoder.barCodeFormat.size() || code == null) {
            return null;
        }
        try {
            new MultiFormatWriter().encode(code, BarcodeEncoder.barCodeFormat.get(type), 1, 1);
        } catch (Exception e) {
            return null;
        }
        if (type == 8 && !code.startsWith("{")) {
            code = "{B" + code;
        }
        byte[] data = code.getBytes(StandardCharsets.US_ASCII);
        if (data.length > 255) {
            return null;
        }
        return BytesUtil.byteMerger(new byte[]{0x1D, 0x6B, (byte) (65 + type), (byte) data.length}, data);
    }
}
