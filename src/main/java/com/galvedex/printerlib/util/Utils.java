/*
 * Shared helpers for the printer code. A singleton holds the app Context, which
 * PrinterCore.connect reads to reach the USB service, so setContext has to run before any connect.
 * Two model lists, matched against Build.MODEL, choose the SPI serial port and the two-QR layout.
 * The rest are thin wrappers over system properties and TextUtils, two ways to send bytes
 * (TextRenderer's queue or straight USB), and zxing barcode drawing.
 */
package com.galvedex.printerlib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.galvedex.print.core.PrinterCore;
import com.galvedex.print.io.TextRenderer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.List;

public class Utils {
    public static Utils instance;
    /**
     * Stays null until setContext is called; PrinterCore.connect calls getSystemService on it
     * without a check.
     */
    public Context context;

    /**
     * Models whose printer sits on the SPI serial port instead of USB.
     */
    public static final List<String> SPI_DEVICES = Arrays.asList("M2", "M2-Pro");
    /**
     * Models whose printer prints two QR codes side by side.
     */
    public static final List<String> DOUBLE_QR_DEVICES = Arrays.asList("M2-Pro", "M2-Max");

    public static synchronized Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getModelId() {
        return Build.DEVICE;
    }

    public static List<String> spiDevicesList() {
        // PrinterCore.useSelfDoubleQr matches Build.MODEL against this list.
        return SPI_DEVICES;
    }

    public static boolean isDoubleQRDev() {
        // List.contains compares with equals, so "M2-Pro" is in both lists while "M2" is only in
        // the SPI list, and this returns false on an M2.
        return DOUBLE_QR_DEVICES.contains(getModel());
    }

    /**
     * Queues the bytes for the printer, like TextRenderer.queueData.
     */
    public static void addPrintList(byte[] bytes) {
        TextRenderer.getInstance().queueData(bytes, null);
    }

    /**
     * Writes the ints, one byte each, straight through the USB printer.
     */
    public static void sendCommonCmd(PrinterCore printerCore, int... cmd) {
        byte[] bytes = TextRenderer.toByteArray(cmd);
        // Sent with the 3000 ms WRITE_TIMEOUT, never the large-image timeout, and outside
        // TextRenderer's queue, so the bytes can go out ahead of queued work.
        printerCore.write(bytes, bytes.length);
    }

    /**
     * android.os.SystemProperties is a hidden platform class, which is why the private-API lint
     * check is suppressed here.
     */
    @SuppressLint("PrivateApi")
    public static String getSystemProperties(String key) {
        return SystemProperties.get(key);
    }

    public static boolean getSystemPropertiesBoolean(String key) {
        // Gives false when the key is unset or its value is not a recognised boolean.
        return SystemProperties.getBoolean(key, false);
    }

    /**
     * Returns true for null as well as for a zero-length string.
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static Bitmap createBarCode39Bitmap(String content, int width, int height) {
        return createBarCodeToBitmap(content, width, height, BarcodeFormat.CODE_39);
    }

    /**
     * Draws the barcode with zxing, black bars on white; null for content the format refuses.
     */
    public static Bitmap createBarCodeToBitmap(String content, int width, int height, BarcodeFormat format) {
        BitMatrix matrix;
        try {
            // width and height are only minimum sizes, and zxing may return a larger matrix. For
            // that reason the pixel array below is sized from the matrix, not from the arguments.
            matrix = new MultiFormatWriter().encode(content, format, width, height);
        } catch (Exception e) {
            LogUtils.e("Utils", "createBarCodeToBitmap " + e.getMessage());
            // Catches zxing's refusals, such as letters given to an EAN-13 encoder, so that the
            // caller gets null instead of an exception.
            return null;
        }
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Fills rows in order at index y * width + x, the layout createBitmap expects when
                // the stride equals the width.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
