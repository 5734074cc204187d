package com.galvedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.galvedex.host.UsbPrinter;
import com.galvedex.print.serial.HexUtils;
import com.galvedex.print.status.USBReadThread;
import com.galvedex.printerlib.IminPrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app's start on the stand-in USB printer: getInstance, then initPrinter(USB).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
    public static final byte[] RASTER = {0x1D, 0x76, 0x30, 0x00};
    protected Context context;
    protected IminPrintUtils printer;
    private int flushed;

    @Before
    public void connectPrinter() {
        context = RuntimeEnvironment.getApplication();
        UsbPrinter.reset();
        UsbPrinter.attach(context);
        printer = IminPrintUtils.getInstance(context);
        printer.initPrinter(IminPrintUtils.PrintConnectType.USB);
        flush();
    }

    @After
    public void disconnectPrinter() {
        if (IminPrintUtils.iminPrintUtils != null) {
            IminPrintUtils.iminPrintUtils.disConnectDevices();
        }
        // Set by a query model's status thread; a test on another model must not hear it.
        USBReadThread.setStatusCallback(null);
    }

    /**
     * Waits, running the main looper, until the condition holds; fails after 15 s.
     */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the paper holds the bytes; returns the paper.
     */
    protected static byte[] awaitPaper(byte[] expected) {
        await(HexUtils.bytesToHex(expected), () -> UsbPrinter.indexOf(UsbPrinter.paper(), expected) >= 0);
        return UsbPrinter.paper();
    }

    /**
     * Sends a marker and waits for it, so that everything queued before it has been handled;
     * returns the paper from the last marker up to this one.
     */
    protected byte[] flush() {
        byte[] marker = bytes(0x1B, 0x4A, 0x7B, 0x1B, 0x4A, 0x7C);
        int start = Math.min(flushed, UsbPrinter.paper().length);
        printer.sendRAWData(marker);
        await("the marker", () -> indexOf(UsbPrinter.paper(), marker, start) >= 0);
        byte[] paper = UsbPrinter.paper();
        int end = indexOf(paper, marker, start);
        flushed = end + marker.length;
        return Arrays.copyOfRange(paper, start, end);
    }

    protected static byte[] bytes(int... values) {
        return IminPrintUtils.intToByte(values);
    }

    /**
     * The GS v 0 raster commands in the bytes.
     */
    protected static List<Raster> rasters(byte[] data) {
        List<Raster> rasters = new ArrayList<>();
        int from = 0;
        int at;
        while ((at = indexOf(data, RASTER, from)) >= 0) {
            Raster raster = new Raster();
            raster.widthBytes = (data[at + 4] & 0xFF) | (data[at + 5] & 0xFF) << 8;
            raster.height = (data[at + 6] & 0xFF) | (data[at + 7] & 0xFF) << 8;
            raster.data = Arrays.copyOfRange(data, at + 8, at + 8 + raster.widthBytes * raster.height);
            rasters.add(raster);
            from = at + 8 + raster.data.length;
        }
        return rasters;
    }

    protected static int indexOf(byte[] data, byte[] part, int from) {
        int at = UsbPrinter.indexOf(Arrays.copyOfRange(data, from, data.length), part);
        return at < 0 ? -1 : at + from;
    }

    /**
     * White, with a black block over its left half.
     */
    protected static Bitmap halfBlack(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width / 2f, height, paint);
        return bitmap;
    }

    public static class Raster {
        public int widthBytes;
        public int height;
        public byte[] data;

        /**
         * Dots that print.
         */
        public int ink() {
            int ink = 0;
            for (byte b : data) {
                ink += Integer.bitCount(b & 0xFF);
            }
            return ink;
        }
    }
}
