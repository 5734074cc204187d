/*
 * Drives IminPrintUtils against the UsbPrinter shadow and checks what reaches the paper, either as
 * whole ESC/POS byte sequences or as rasters decoded from the written bytes and compared by width,
 * height and ink. The printer and context fields come from PrinterTestBase and are shared by the
 * tests, as are the static paper of UsbPrinter and the static queues of IminPrintUtils and
 * TextRenderer. The first test replaces the printer field through getInstance and initPrinter
 * after disConnectDevices, in that order.
 */
package com.galvedex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.galvedex.host.UsbPrinter;
import com.galvedex.print.io.TextRenderer;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.LogUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Printing text, images, codes and commands on the stand-in USB printer.
 */
public class UsbPrintingTest extends PrinterTestBase {

    @Test
    public void startResetDisconnectAndReconnect() throws InterruptedException {
        // Before anything is printed, the paper already starts with ESC @, the initialize command
        // sent when the printer was set up.
        assertArrayEquals(bytes(0x1B, 0x40), Arrays.copyOf(UsbPrinter.paper(), 2));

        printer.printText("queued");
        // resetDevice has to empty both queues, the one in IminPrintUtils and the command queue of
        // TextRenderer, so the queued text is dropped.
        printer.resetDevice();
        assertTrue(IminPrintUtils.printQueueListNor.isEmpty());
        assertTrue(TextRenderer.commandQueue.isEmpty());

        printer.disConnectDevices();
        printer = IminPrintUtils.getInstance(context);
        printer.initPrinter(IminPrintUtils.PrintConnectType.USB);
        // Two ESC J feeds, 0x55 and 0x56 dots, make a six-byte pattern that the checks below can
        // search for.
        byte[] once = bytes(0x1B, 0x4A, 0x55, 0x1B, 0x4A, 0x56);
        printer.sendRAWData(once);
        awaitPaper(once);
        // The extra 1.5 s lets any second writer act; the search from first + 1 must then find no
        // second copy, so the data went out only once.
        Thread.sleep(1500);
        byte[] paper = UsbPrinter.paper();
        int first = UsbPrinter.indexOf(paper, once);
        assertEquals(-1, indexOf(paper, once, first + 1));
        // The stopped workers have left their loops: one of each polls.
        for (String worker : new String[]{"PrinterThread", "PrintThread", "USBReadThread", "PrinterStatusThread"}) {
            // Thread.getAllStackTraces lists the live threads, and the filters keep those with
            // this name and no frame of a method named loop; exactly one must remain for each
            // name.
            assertEquals(worker, 1, Thread.getAllStackTraces().entrySet().stream()
                    .filter(thread -> thread.getKey().getName().equals(worker))
                    .filter(thread -> Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getMethodName().equals("loop")))
                    .count());
        }
    }

    @Test
    public void printTextSendsARasterOfTheDrawnText() {
        printer.printText("");
        printer.printText("null");
        // An empty string and the string "null" both yield no raster.
        assertTrue(rasters(flush()).isEmpty());

        printer.printText("Hello\n", 0);
        List<Raster> printed = rasters(flush());
        assertEquals(1, printed.size());
        // The default width is 384 dots, which gives 384 / 8 = 48 bytes per row.
        assertEquals(384 / 8, printed.get(0).widthBytes);
        assertTrue(printed.get(0).ink() > 50);
    }

    @Test
    public void antiWhiteTextIsWhiteOnBlack() {
        printer.printText("Hello");
        printer.printAntiWhiteText("Hello", 1);
        // At this size the underline is thick enough to show, in white.
        printer.setTextSize(48);
        printer.printAntiWhiteText("Hello", 1);
        printer.setUnderline(true);
        printer.printAntiWhiteText("Hello", 1);
        List<Raster> printed = rasters(flush());
        assertEquals(4, printed.size());
        // dots is the dot count of raster 1, its data length times 8. Ordinary text inks under a
        // quarter of it, while anti-white text, white on black, inks over three quarters.
        int dots = printed.get(1).data.length * 8;
        assertTrue(printed.get(0).ink() < dots / 4);
        assertTrue(printed.get(1).ink() > dots * 3 / 4);
        // A white underline removes black dots, so the underlined raster 3 has less ink than
        // raster 2.
        assertTrue(printed.get(3).ink() < printed.get(2).ink());
    }

    @Test
    public void antiWhiteTextToRawSendsTheLinesBytes() {
        printer.printAntiWhiteTextToRAW(new String[]{"AB", "CD"});
        // The lines are sent as their bytes joined with no separator or command: "AB" and "CD"
        // give "ABCD".
        assertArrayEquals("ABCD".getBytes(), flush());
    }

    @Test
    public void textStyleSettingsChangeTheNextRaster() {
        printer.printText("Wg");
        printer.setTextSize(40);
        printer.printText("Wg");
        printer.sethaveBold(true);
        printer.printText("Wg");
        printer.setUnderline(true);
        printer.printText("Wg");
        List<Raster> printed = rasters(flush());
        assertEquals(4, printed.size());
        // Size 40 makes the raster taller, and bold and then underline each add ink. Both flags
        // stay set, as the getters show.
        assertTrue(printed.get(1).height > printed.get(0).height);
        assertTrue(printed.get(2).ink() > printed.get(1).ink());
        assertTrue(printed.get(3).ink() > printed.get(2).ink());
        assertTrue(printer.isForcedBold());
        assertTrue(printer.isForcedUnderline());

        printer.sethaveBold(false);
        printer.setUnderline(false);
        printer.printText("Wg");
        printer.setTextStyle(Typeface.BOLD);
        printer.printText("Wg");
        printer.setTextTypeface(Typeface.MONOSPACE);
        printer.printText("Wg");
        printer.printText("W\nW");
        printer.setTextLineSpacing(2f);
        printer.printText("W\nW");
        printed = rasters(flush());
        // Rasters here are plain, Typeface.BOLD style, monospace, two lines, and two lines after
        // setTextLineSpacing(2f). The bold style adds ink, the monospace face changes the dots,
        // and the spacing makes the two-line raster taller.
        assertTrue(printed.get(1).ink() > printed.get(0).ink());
        assertFalse(Arrays.equals(printed.get(2).data, printed.get(1).data));
        assertTrue(printed.get(4).height > printed.get(3).height);
        assertEquals(2, printer.getForcedRowHeight());
    }

    @Test
    public void widthSettingsChangeTheRasterWidth() {
        printer.setTextWidth(200);
        printer.printText("W");
        printer.setBitmapWidth(160);
        printer.printSingleBitmapNoCache(halfBlack(300, 40));
        printer.setPageFormat(0);
        printer.printText("W");
        List<Raster> printed = rasters(flush());
        // Widths come out as 200 / 8 = 25 bytes and 160 / 8 = 20 bytes, so the 300-dot image is
        // narrowed. After setPageFormat(0), text is 576 / 8 = 72 bytes wide.
        assertEquals(200 / 8, printed.get(0).widthBytes);
        assertEquals(160 / 8, printed.get(1).widthBytes);
        assertEquals(576 / 8, printed.get(2).widthBytes);
    }

    @Test
    public void columnsPrintAsOneRaster() {
        printer.printColumnsText(new String[]{"A", "B"}, new int[]{1}, new int[]{0, 2}, new int[]{24, 24});
        // With two texts but only one weight, nothing is written.
        assertTrue(flush().length == 0);

        printer.printText("Wg");
        printer.printColumnsText(new String[]{"Tea", "1.50"}, new int[]{2, 1}, new int[]{0, 2}, new int[]{24, 24});
        printer.printText("Wg");
        List<Raster> printed = rasters(flush());
        assertEquals(3, printed.size());
        // 48 bytes is the full 384-dot width, so the two columns share one raster.
        assertEquals(48, printed.get(1).widthBytes);
        assertTrue(printed.get(1).ink() > 0);
        // The columns' sizes don't stay for the text after them.
        assertArrayEquals(printed.get(0).data, printed.get(2).data);
    }

    @Test
    public void imagesPrintBetweenAlignmentCommands() {
        Bitmap image = halfBlack(80, 16);
        printer.printSingleBitmap(image, 1);
        byte[] paper = flush();
        List<Raster> printed = rasters(paper);
        // Alignment 1 puts ESC a 1 before the image, and ESC a 0 after it sets left alignment
        // again.
        assertArrayEquals(bytes(0x1B, 0x61, 0x01), Arrays.copyOf(paper, 3));
        assertArrayEquals(bytes(0x1B, 0x61, 0x00), Arrays.copyOfRange(paper, paper.length - 3, paper.length));
        // 80 dots give 10 bytes per row. Byte 0 is 0xFF (black) and byte 9 is 0x00 (white), so the
        // left half is the dark one.
        assertEquals(10, printed.get(0).widthBytes);
        assertEquals(16, printed.get(0).height);
        assertEquals((byte) 0xFF, printed.get(0).data[0]);
        assertEquals((byte) 0x00, printed.get(0).data[9]);

        printer.printSingleBitmap(halfBlack(800, 100));
        Raster wide = rasters(flush()).get(0);
        assertEquals(384 / 8, wide.widthBytes);
        // An 800-dot image is scaled to 384 dots, a factor of 0.48, so its 100 rows become 48.
        assertEquals(48, wide.height);

        printer.printMultiBitmap(Arrays.asList(image, image), 2);
        printer.printMultiBitmap(Arrays.asList(image, image));
        printer.printSingleBitmapBlackWhite(image);
        printer.printSingleBitmapNoCache(image, 0);
        printer.printSingleBitmapToWebJs(image);
        // Two images in each of the two multi calls plus three single calls make 7 rasters.
        assertEquals(7, rasters(flush()).size());
    }

    @Test
    public void transparentPixelsPrintWhite() {
        Bitmap logo = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        new Canvas(logo).drawCircle(80, 40, 30, paint);
        printer.printSingleBitmapNoCache(logo);
        printer.printSingleBitmap(logo);
        printer.printMultiBitmap(Arrays.asList(logo));
        printer.printSingleBitmapBlackWhite(logo);
        List<Raster> printed = rasters(flush());
        assertEquals(4, printed.size());
        int circle = printed.get(0).ink();
        // A circle of radius 30 covers about 3.14 × 900 ≈ 2827 dots. If transparent pixels printed
        // black, the count would move toward the 12800 dots of the whole 160×80 image. Each of the
        // four paths must stay within 5% of the first.
        assertTrue(circle > 2500 && circle < 3200);
        for (Raster raster : printed) {
            assertEquals(circle, raster.ink(), circle / 20.0);
        }
    }

    @Test
    public void bmpBitmapPrintsAsBitImageBands() {
        Bitmap image = Bitmap.createBitmap(2, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(1, 9, Color.BLACK);
        image.setPixel(1, 25, Color.BLACK);
        printer.printBMPBitmap(image);
        // ESC 3 24 sets 24-dot line spacing. Each ESC * 33 band has 2 columns (nL 2, nH 0) of 3
        // bytes, top bit first. In band 1 (rows 0–23), pixel (0,0) gives 0x80 in column 0, and
        // pixel (1,9), row 9, gives bit 6 of byte 1, which is 0x40. In band 2, pixel (1,25), row 1
        // of that band, gives 0x40 in byte 0 of column 1. Rows past 29 stay white, and ESC 2
        // restores the default spacing.
        assertArrayEquals(bytes(0x1B, 0x33, 24,
                0x1B, 0x2A, 33, 2, 0, 0x80, 0, 0, 0, 0x40, 0, 0x0A,
                0x1B, 0x2A, 33, 2, 0, 0, 0, 0, 0x40, 0, 0, 0x0A,
                0x1B, 0x32), flush());
    }

    @Test
    public void barcodeImagesPrintAsRasters() {
        printer.printBarCode39ToBitmap("ABC123", 0, 300);
        printer.printBarCode39ToBitmapWithAlign("ABC123", 200, 60, 1);
        printer.printBarCodeToBitmapFormat("12345670", 0, 50, 3);
        printer.printBarCodeToBitmapFormatToAlign("HELLO", 0, 50, 1, 8);
        printer.printBarCodeToBitmapFormat("not digits", 0, 50, 3);
        List<Raster> printed = rasters(flush());
        // Five calls give four rasters, because "not digits" in format 3 draws nothing. The
        // heights 70 and 50 and the 200 / 8 = 25-byte width are checked.
        assertEquals(4, printed.size());
        assertEquals(70, printed.get(0).height);
        assertEquals(200 / 8, printed.get(1).widthBytes);
        assertEquals(50, printed.get(2).height);
        for (Raster raster : printed) {
            assertTrue(raster.ink() > 0);
        }
    }

    @Test
    public void printerBarcodesSendGsCommands() {
        printer.setBarCodeWidth(9);
        printer.setBarCodeHeight(300);
        printer.setBarCodeContentPrintPos(2);
        printer.printBarCode(4, "ABC");
        printer.printBarCode(2, "abc");
        printer.printBarCode(8, "No1", 1);
        printer.printBarCode(2, "abc", 2);
        // Width 9 goes out as GS w 1, and height 300 as GS h 70. Type 4 is sent as 69 and type 8
        // as 73, with a length byte. "No1" goes out with a {B prefix, which makes the length 5.
        // For type 2, "abc" writes no barcode, so the last call leaves only its ESC a 2 / ESC a 0
        // pair.
        assertArrayEquals(bytes(0x1D, 0x77, 0x01, 0x1D, 0x68, 70, 0x1D, 0x48, 0x02,
                0x1D, 0x6B, 69, 3, 'A', 'B', 'C',
                0x1B, 0x61, 0x01, 0x1D, 0x6B, 73, 5, '{', 'B', 'N', 'o', '1', 0x1B, 0x61, 0x00,
                0x1B, 0x61, 0x02, 0x1B, 0x61, 0x00), flush());
    }

    @Test
    public void qrCodeIsStoredThenPrinted() {
        printer.setQrCodeSize(20);
        printer.setQrCodeErrorCorrectionLev(49);
        printer.printQrCode("hi", 1);
        // Size 20 goes out as module size 1, and level 49 is sent as given. The store command's pL
        // is 5, for the 2 data bytes plus 3; the print command follows, and both sit between the
        // alignment commands.
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 1,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 49,
                0x1B, 0x61, 1,
                0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'h', 'i',
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30,
                0x1B, 0x61, 0), flush());
    }

    @Test
    public void doubleQrPrintsOnlyOnDoubleQrDevices() {
        printer.printDoubleQR("a", "b");
        // Under the default model, nothing is written.
        assertEquals(0, flush().length);

        ShadowBuild.setModel("M2-Max");
        printer.setDoubleQRSize(3);
        printer.setDoubleQR1MarginLeft(5);
        printer.setDoubleQR2MarginLeft(7);
        printer.setDoubleQR1Level(2);
        printer.setDoubleQR2Level(9);
        printer.setDoubleQR1Version(1);
        printer.setDoubleQR2Version(50);
        printer.printDoubleQR("a", "bc");
        // After the header 0x1F 0x51 0x02 and size 3, each code is laid out as a two-byte margin,
        // a two-byte length, then level, version and data. QR1 is 0 5, 0 1, 2, 1, 'a'. For QR2,
        // level 9 and version 50 come out as 0.
        assertArrayEquals(bytes(0x1F, 0x51, 0x02, 3, 0, 5, 0, 1, 2, 1, 'a', 0, 7, 0, 2, 0, 0, 'b', 'c'), flush());
    }

    @Test
    public void paperCommandsGoOutInCallOrder() {
        printer.printAndLineFeed();
        printer.printAndFeedPaper(300);
        printer.fullCut();
        printer.partialCut();
        printer.partialCutPaper();
        printer.setLeftMargin(300);
        printer.setLeftPrintMargin(-1);
        printer.setCodeAlignment(5);
        printer.printerByte();
        printer.printerByte(IminPrintUtils.cutPaper());
        printer.printerByte(IminPrintUtils.startPrintTicket());
        // The feed of 300 goes out as 100. setLeftMargin(300) gives GS L 44 1, low byte first (44
        // + 256 = 300). -1 gives 0xFF 0, and alignment 5 gives ESC a 0. printerByte() with no
        // argument sends ESC @.
        assertArrayEquals(bytes(0x0A, 0x1B, 0x4A, 100, 0x1D, 0x56, 0, 0x1D, 0x56, 1, 0x1D, 0x56, 66, 0,
                0x1D, 0x4C, 44, 1, 0x1D, 0x4C, 0xFF, 0, 0x1B, 0x61, 0, 0x1B, 0x40,
                0x1D, 0x56, 66, 0, 0x1D, 0x00, 0x21), flush());
    }

    @Test
    public void rawDataGoesOutAsGiven() {
        printer.sendRAWData(new int[]{0x1B, 0x45, 0x101});
        printer.sendRAWData("1B 21 08");
        printer.sendRAWData(bytes(0x0A));
        printer.sendRAWData(new byte[0]);
        printer.sendCommonCmd(new int[]{0x10, 0x14});
        // Each int is cut to its low byte, so 0x101 becomes 0x01. The hex string is parsed to its
        // three bytes, and the empty array adds nothing.
        assertArrayEquals(bytes(0x1B, 0x45, 0x01, 0x1B, 0x21, 0x08, 0x0A, 0x10, 0x14), flush());
    }

    @Test
    public void settingsAndInfo() {
        // The model is the Robolectric default of Build.MODEL.
        assertEquals("robolectric", printer.getModel());
        assertEquals(1, printer.getPrinterDensity());
        printer.setIsOpenLog(1);
        assertTrue(LogUtils.isOn());
        // Turning logging on also leaves TextRenderer.resultCode at 1.
        assertEquals(1, TextRenderer.resultCode);
        printer.setIsOpenLog(0);
        assertFalse(LogUtils.isOn());
        // setInitIminPrinter returns the printer, so the getter can be chained, and false also
        // disables TextRenderer. It is set back to true after the checks.
        assertFalse(printer.setInitIminPrinter(false).isInitIminPrinter());
        assertFalse(TextRenderer.getInstance().isEnabled());
        printer.setInitIminPrinter(true);
    }
}
