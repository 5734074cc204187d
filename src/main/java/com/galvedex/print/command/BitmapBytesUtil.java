package com.galvedex.print.command;

import android.graphics.Bitmap;

import com.galvedex.printerlib.util.BytesUtil;

public class BitmapBytesUtil {
    /**
     * Scales the bitmap to the width, keeping its aspect ratio, and returns its raster command.
     */
    public static byte[] scaleToBytes(Bitmap bitmap, int width) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return BytesUtil.getPixelsByBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }
}
