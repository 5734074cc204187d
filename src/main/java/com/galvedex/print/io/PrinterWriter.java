/*
 * Wraps one printer output stream in two ways: a character writer in the given charset for text
 * and the reset command, and the raw stream for byte commands. Both share the same underlying
 * stream, so the writer's buffered text must be flushed before raw bytes follow.
 */
package com.galvedex.print.io;

import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class PrinterWriter {

    public OutputStreamWriter writer = null;
    public OutputStream stream = null;

    public PrinterWriter(OutputStream outputStream,String format)
            throws IOException {
        // An unsupported charset name makes this throw an IOException subclass.
        this.writer = new OutputStreamWriter(outputStream,format);
        stream = outputStream;
    }

    // ESC @: reset the printer
    public void initialize() throws IOException {
        this.writer.write(27);
        this.writer.write(64);
        this.writer.flush();
    }



    public void sendBytes(byte[] bytes) {

        try {
            // An IOException is printed, not rethrown, and the bytes are still logged as hex
            // afterwards.
            this.stream.write(bytes);
            this.stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.showLogCompletion("Blue_print_", BytesUtil.bytesToHex(bytes));
    }

    public void writeBytes(byte[] bytes) throws IOException {
        // No flush here, so these bytes may sit in the stream until a later flush.
        stream.write(bytes);
    }
    public void writeText(String text) throws IOException {
        this.writer.write(text);
        this.writer.flush();
    }

}
