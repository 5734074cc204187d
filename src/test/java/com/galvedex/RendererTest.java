/*
 * Calls TextRenderer's public methods on the connected USB printer and checks what UsbPrinter
 * records. Image calls are checked by parsing the paper into GS v 0 rasters, commands as exact
 * byte runs from flush or from the last write, and info calls by the values they return. Each
 * flush returns only the bytes since the previous one.
 */
package com.galvedex;

import android.graphics.Bitmap;

import com.galvedex.host.UsbPrinter;
import com.galvedex.print.core.PrinterCore;
import com.galvedex.print.io.TextRenderer;
import com.galvedex.print.status.USBReadThread;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The renderer's own public calls on the stand-in USB printer.
 */
public class RendererTest extends PrinterTestBase {
    private final TextRenderer renderer = TextRenderer.getInstance();

    @Test
    public void imagesAreCutIntoStripsOfRaster() {
        // At 40 dots wide each row takes 5 bytes, and its black left 20 dots read FF FF F0 00 00.
        // The 250 rows come out as strips of 120, 120 and 10.
        Bitmap image = halfBlack(40, 250);
        renderer.printBitmap(image, 0);
        List<Raster> printed = rasters(flush());
        assertEquals(3, printed.size());
        assertEquals(120, printed.get(0).height);
        assertEquals(10, printed.get(2).height);
        assertEquals(5, printed.get(0).widthBytes);
        assertArrayEquals(bytes(0xFF, 0xFF, 0xF0, 0, 0), Arrays.copyOf(printed.get(0).data, 5));

        // Alignment 2 comes before the image and alignment 0 after it, so the alignment doesn't
        // carry over to later prints.
        renderer.printBitmap(halfBlack(40, 10), 2);
        byte[] aligned = flush();
        assertArrayEquals(bytes(0x1B, 0x61, 2), Arrays.copyOf(aligned, 3));
        assertArrayEquals(bytes(0x1B, 0x61, 0), Arrays.copyOfRange(aligned, aligned.length - 3, aligned.length));

        // Four 250-row images at three strips each make 12 strips. The 1000-dot image is the 13th,
        // at index 12, and prints 384 dots (48 bytes) wide.
        renderer.printBitmaps(Arrays.asList(image, image), 1);
        renderer.printBitmapDefault(image);
        renderer.printBitmapList(Arrays.asList(image, halfBlack(1000, 10)));
        printed = rasters(flush());
        assertEquals(3 * 4 + 1, printed.size());
        assertEquals(384 / 8, printed.get(12).widthBytes);

        int before = UsbPrinter.writes().size();
        // Both images go out in exactly one write, and the call returns that write's length.
        int written = renderer.printBitmapsWithMode(Arrays.asList(image, image), 0);
        List<byte[]> writes = UsbPrinter.writes();
        assertEquals(before + 1, writes.size());
        assertEquals(written, writes.get(before).length);
        assertEquals(4, rasters(writes.get(before)).size());
    }

    @Test
    public void nvImagesAreStoredWithFsQ() throws IOException {
        File file = File.createTempFile("logo", ".png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        halfBlack(16, 8).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(file.toPath(), png.toByteArray());
        assertFalse(renderer.printBarcodeText(""));
        assertFalse(renderer.printBarcodeText(file.getPath() + ".missing;"));
        assertTrue(renderer.printBarcodeText(file.getPath() + ";"));
        // A 16 by 8 image gives the header 1C 71 1 2 0 1 0, where 2 and 1 are 16 and 8 dots
        // divided by 8. Then come 16 one-byte columns, with the left eight all black.
        byte[] expected = new byte[3 + 4 + 16];
        System.arraycopy(bytes(0x1C, 0x71, 1, 2, 0, 1, 0), 0, expected, 0, 7);
        Arrays.fill(expected, 7, 7 + 8, (byte) 0xFF);
        assertArrayEquals(expected, flush());
    }

    @Test
    public void deviceCommandsAndInfo() throws InterruptedException {
        // A job that can't be sent doesn't stop the jobs after it.
        renderer.sendRawData(null);
        // Together these calls leave just these six bytes, and the null job adds none.
        renderer.sendPrintPosition(5);
        renderer.sendPaperCommand();
        TextRenderer.initializePrinter();
        assertArrayEquals(bytes(0x1C, 0x70, 5, 0x30, 0x1B, 0x40), flush());
        assertEquals(TextRenderer.getStatusCode(), renderer.checkPrintResult(status -> { }));

        renderer.sendCommonCmd();
        assertArrayEquals(bytes(0x10, 0x14, 2, 1, 8), UsbPrinter.writes().get(UsbPrinter.writes().size() - 1));

        // The reply is read here only while USBReadThread isn't reading it first.
        USBReadThread.running = false;
        // The pause lets USBReadThread see that running is false; writeBytes then returns the one
        // byte it read into reply.
        try {
            Thread.sleep(300);
            UsbPrinter.answer(bytes(0x10, 0x04, 0x01), bytes(0x12));
            byte[] reply = new byte[4];
            assertEquals(1, renderer.writeBytes(reply, bytes(0x10, 0x04, 0x01)));
            assertEquals(0x12, reply[0]);
        } finally {
            USBReadThread.running = true;
        }

        assertEquals("1.02", renderer.getVersionInfo());
        assertEquals("Galvedex Receipt Printer", renderer.getPrinterInfo());
        assertEquals("0519:2013", renderer.getHardwareInfo());
        assertFalse(renderer.isPrintPowerOn());
        // The power flag reads false until this system property is set to 1.
        ShadowSystemProperties.override("persist.sys.imin.printPower", "1");
        assertTrue(renderer.isPrintPowerOn());

        renderer.release();
        // After release the core is disconnected, and a write returns -1.
        assertFalse(PrinterCore.connected);
        assertEquals(-1, PrinterCore.getInstance().write(bytes(0x0A), 1));
    }
}
