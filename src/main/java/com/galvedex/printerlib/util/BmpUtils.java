package com.galvedex.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.galvedex.print.io.TextRenderer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class BmpUtils {
    /**
     * Draws the image over white, since JPEG keeps no transparency, then re-encodes it as JPEG,
     * lowering the quality in steps of 10 until it fits in maxKb kilobytes or the quality reaches 10.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        Bitmap opaque = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(opaque);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(image, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        opaque.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            opaque.compress(Bitmap.CompressFormat.JPEG, quality, out);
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
     * The image as ESC * bit-image bands: ESC 3 24 (line spacing 24 dots), then for each band of
     * 24 rows ESC * 33 nL nH (nL nH the width in dots), the band's columns of 3 bytes each, top
     * bit first, and LF; ESC 2 (default line spacing) at the end. Rows past the image are white.
     */
    public static byte[] getBMPByte(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = getPixelsByBitmap(bitmap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x33, 24}, 0, 3);
        for (int top = 0; top < height; top += 24) {
            out.write(new byte[]{0x1B, 0x2A, 33, (byte) width, (byte) (width >> 8)}, 0, 5);
            for (int x = 0; x < width; x++) {
                for (int part = 0; part < 3; part++) {
                    int column = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int y = top + part * 8 + bit;
                        if (y < height && isDark(pixels[y * width + x])) {
                            column |= 0x80 >> bit;
                        }
                    }
                    out.write(column);
                }
            }
            out.write(0x0A);
        }
        out.write(new byte[]{0x1B, 0x32}, 0, 2);
        return out.toByteArray();
    }
}
