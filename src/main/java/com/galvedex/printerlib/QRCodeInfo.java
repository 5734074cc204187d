package com.galvedex.printerlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvedex.printerlib.util.BmpUtils;

import java.io.ByteArrayOutputStream;

/**
 * Builds the FS q command that stores images in the printer's NV memory.
 */
public class QRCodeInfo {
    /**
     * data names n image files, each followed by ';'. Each image is stored x bytes wide and y bytes
     * high (8 dots a byte, rounded up), its columns left to right, each column's bytes top to
     * bottom. Null when an image can't be read.
     */
    public byte[] SetNvbmp(int n, String data) {
        String[] paths = data.split(";");
        if (paths.length < n) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1C);
        out.write(0x71);
        out.write(n);
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = BitmapFactory.decodeFile(paths[i]);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int x = (width + 7) / 8;
            int y = (height + 7) / 8;
            out.write(x);
            out.write(x >> 8);
            out.write(y);
            out.write(y >> 8);
            int[] pixels = BmpUtils.getPixelsByBitmap(bitmap);
            for (int column = 0; column < x * 8; column++) {
                for (int row = 0; row < y * 8; row += 8) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int r = row + bit;
                        if (column < width && r < height && BmpUtils.isDark(pixels[r * width + column])) {
                            b |= 0x80 >> bit;
                        }
                    }
                    out.write(b);
                }
            }
        }
        return out.toByteArray();
    }
}
