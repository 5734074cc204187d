package com.galvedex.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galvedex.print.io.TextRenderer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class BmpUtils {
    /**
     * Re-encodes the image as JPEG, lowering the quality in steps of 10 until it fits in maxKb
     * kilobytes or the quality reaches 10.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    /**
     * Slices the image into strips of the given height, top to bottom; the last may be lower.
     */
    public static ArrayList<Bitmap> cutBitmap(int height, Bitmap bitmap) {
        ArrayList<Bitmap> strips = new ArrayList<>();
        for (int top = 0; top < bitmap.getHeight(); top += height) {
            int stripHeight = Math.min(height, bitmap.getHeight() - top);
            strips.add(Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), stripHeight));
        }
        return strips;
    }

    /**
     * Whether a pixel prints: dark, and not transparent.
     */
    public static boolean isDark(int pixel) {
        int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && gray < 128;
    }

    /**
     * The image thresholded to opaque black and white, as a new bitmap.
     */
    public static Bitmap getBlackWhiteBitmap(Bitmap bitmap) {
        int[] pixels = getPixelsByBitmap(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = isDark(pixels[i]) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * ARGB pixels, row by row.
     */
    public static int[] getPixelsByBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * The pixels as a GS v 0 raster command.
     */
    public static byte[] printDiskImagefile(int[] pixels, int width, int height) {
        return TextRenderer.copyRasterBytes(pixels, width, height);
    }

    /**
     * A monochrome (1 bit a pixel) BMP file of the image: palette entry 0 white, 1 black, rows
     * bottom up, each padded to 4 bytes.
     */
    public static byte[] getBMPByte(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowSize = (width + 31) / 32 * 4;
        int offset = 14 + 40 + 8;
        int fileSize = offset + rowSize * height;
        byte[] bmp = new byte[fileSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, fileSize);
        putInt(bmp, 10, offset);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 1;
        putInt(bmp, 34, rowSize * height);
        putInt(bmp, 46, 2);
        putInt(bmp, 54, 0x00FFFFFF);
        int[] pixels = getPixelsByBitmap(bitmap);
        for (int y = 0; y < height; y++) {
            int row = offset + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[y * width + x])) {
                    bmp[row + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return bmp;
    }

    private static void putInt(byte[] bytes, int index, int value) {
        bytes[index] = (byte) value;
        bytes[index + 1] = (byte) (value >> 8);
        bytes[index + 2] = (byte) (value >> 16);
        bytes[index + 3] = (byte) (value >> 24);
    }
}
