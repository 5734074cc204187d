/*
 * Carries one print request's settings as a mutable bag: raw bytes, text, table columns, bitmaps,
 * font, position, alignment, paper and copy options, connection type, target device and result
 * callback. It has public fields with plain getters and setters, and no checks or logic of its
 * own. toString lists the payload and layout fields but leaves out the device, font, position,
 * connection type, callback, scale, cut, copies, spacing, paper width and enabled values.
 */
package com.galvedex.print.job;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.galvedex.print.core.PrinterCore;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.interfaces.PrinterResultCallback;

import java.util.Arrays;
import java.util.List;

public class PrintBean {
    public byte[] bytes;
    public PrinterCore usbPrinter ;
    public BluetoothDevice bluetoothDevice;
    public Typeface typeface;
    public int type;
    public List<Bitmap> bitmaps;
    public Bitmap bitmap;
    /**
     * Defaults to -1 rather than the int default of 0, so an unset alignment can be told apart
     * from an explicit 0.
     */
    public int alignmentMode=-1;
    public String text;
    public String[] colTexts;
    public int[] colWidths;
    /**
     * Nothing here checks that colTexts, colWidths and colAligns have matching lengths.
     */
    public int[] colAligns;
    public int[] size;
    public boolean isAntiWhite = false; //图片反白 false 默认 ，true 反白
    public int xPosition;
    public int yPosition;
    public IminPrintUtils.PrintConnectType connectType;
    public PrinterResultCallback callback;
    /**
     * fontScale, copies, lineSpacing and paperWidth are never initialized, so they read as 0 until
     * set.
     */
    public float fontScale;
    public boolean cutPaper=false;
    public int copies ;
    public int lineSpacing ;
    public int paperWidth ;


    /**
     * Defaults to false until setEnabled is called.
     */
    public boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public IminPrintUtils.PrintConnectType getConnectType() {
        return connectType;
    }

    public void setConnectType(IminPrintUtils.PrintConnectType connectType) {
        this.connectType = connectType;
    }

    public int getXPosition() {
        return xPosition;
    }

    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public int getYPosition() {
        return yPosition;
    }

    public void setYPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    public PrinterResultCallback getCallback() {
        return callback;
    }

    public void setCallback(PrinterResultCallback callback) {
        this.callback = callback;
    }

    public boolean isAntiWhite() {
        return isAntiWhite;
    }

    /**
     * The field is named isAntiWhite, so this setter and the isAntiWhite() getter both work on it.
     */
    public void setAntiWhite(boolean antiWhite) {
        isAntiWhite = antiWhite;
    }

    public String[] getColTexts() {
        return colTexts;
    }

    public void setColTexts(String[] colTexts) {
        // Stores the caller's array itself, so later changes the caller makes to it show up here.
        this.colTexts = colTexts;
    }

    public int[] getColWidths() {
        return colWidths;
    }

    public void setColWidths(int[] colWidths) {
        this.colWidths = colWidths;
    }

    public int[] getColAligns() {
        return colAligns;
    }

    public void setColAligns(int[] colAligns) {
        this.colAligns = colAligns;
    }

    public int[] getSize() {
        return size;
    }

    public void setSize(int[] size) {
        // Stores the array reference as given; no length or range is checked.
        this.size = size;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public PrinterCore getUsbPrinter() {
        return usbPrinter;
    }

    public void setUsbPrinter(PrinterCore usbPrinter) {
        this.usbPrinter = usbPrinter;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        // Keeps the caller's list as is; bitmaps and bitmap are set independently, and neither
        // clears the other.
        this.bitmaps = bitmaps;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public int getAlignmentMode() {
        return alignmentMode;
    }

    public void setAlignmentMode(int alignmentMode) {
        this.alignmentMode = alignmentMode;
    }
    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array. The column arrays appear under the
        // labels colTextArr, colWidthArr and colAlign, which differ from the field names.
        return "PrintBean{" +
                "bytes=" + Arrays.toString(bytes) +
                ", usbPrinter=" + usbPrinter +
                ", type=" + type +
                ", bitmaps=" + bitmaps +
                ", bitmap=" + bitmap +
                ", alignmentMode=" + alignmentMode +
                ", text='" + text + '\'' +
                ", colTextArr=" + Arrays.toString(colTexts) +
                ", colWidthArr=" + Arrays.toString(colWidths) +
                ", colAlign=" + Arrays.toString(colAligns) +
                ", size=" + Arrays.toString(size) +
                ", isAntiWhite=" + isAntiWhite +
                '}';
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    public float getFontScale() {
        return fontScale;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public boolean isCutPaper() {
        return cutPaper;
    }

    public void setCutPaper(boolean cutPaper) {
        this.cutPaper = cutPaper;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }
}
