package com.galvedex.print.serial;

import com.galvedex.printerlib.util.LogUtils;

import java.io.ByteArrayOutputStream;

/**
 * The bytes bound for the SPI printer, written out to the port of the helper that open was given.
 */
public class PrinterBuffer {
    public static final String TAG = "IminPrintUtils_PrinterBuffer";
    public static ByteArrayOutputStream buffer;
    public static SerialHelper helper;

    public static synchronized void prepare() {
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
        }
    }

    public static synchronized void init() {
        buffer.reset();
    }

    /**
     * Opens the helper's port; a failure is only logged.
     */
    public static void open(SerialHelper serialHelper) {
        helper = serialHelper;
        try {
            serialHelper.open();
        } catch (Exception e) {
            LogUtils.e(TAG, "open " + serialHelper.getPortPath() + " failed: " + e.getMessage());
        }
    }

    /**
     * Asks the printer for its status with the helper's printerStatusCommand.
     */
    public static void requestStatus(SerialHelper serialHelper) {
        writePort(serialHelper, serialHelper.printerStatusCommand);
    }

    public static synchronized void clear() {
        if (buffer != null) {
            buffer.reset();
        }
    }

    /**
     * Writes what is held to the port and empties the buffer.
     */
    public static synchronized void flush() {
        if (buffer == null || buffer.size() == 0) {
            return;
        }
        writePort(helper, buffer.toByteArray());
        buffer.reset();
    }

    /**
     * Straight to the port, whatever the printer last reported; errors are only logged.
     */
    public static void writePort(SerialHelper serialHelper, byte[] bytes) {
        try {
            serialHelper.outputStream.write(bytes);
            serialHelper.outputStream.flush();
        } catch (Exception e) {
            LogUtils.e(TAG, "write failed: " + e.getMessage());
        }
    }
}
