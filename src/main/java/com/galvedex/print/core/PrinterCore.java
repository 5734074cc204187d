package com.galvedex.print.core;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

/**
 * The USB printer: the first attached device with a printer-class interface, opened with the
 * app's permission, written with bulk OUT and read with bulk IN.
 */
public class PrinterCore {
    public static final String TAG = "IminPrintUtils_PrinterCore";
    public static final int WRITE_TIMEOUT = 3000;
    /**
     * A large image takes the printer longer to take in.
     */
    public static final int LARGE_WRITE_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 50;

    public static PrinterCore instance;
    public static volatile boolean connected = false;
    /**
     * Set for images of more than 6000 rows; bulkWrite then waits longer.
     */
    public static volatile boolean largeImage = false;

    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint endpointOut;
    public UsbEndpoint endpointIn;

    public static synchronized PrinterCore getInstance() {
        if (instance == null) {
            instance = new PrinterCore();
        }
        return instance;
    }

    /**
     * What USBReadThread reads from.
     */
    public static PrinterCore getUsbIo() {
        return getInstance();
    }

    public static boolean isIoOrderReversed() {
        return Build.MODEL.contains("I22T01");
    }

    /**
     * Models on the SPI port take the two QR codes in their own command format.
     */
    public static boolean useSelfDoubleQr() {
        return Utils.spiDevicesList().contains(Utils.getModel());
    }

    /**
     * GS g 2: the printer's paper feed (line feed) counter.
     */
    public static byte[] getPaperDistance() {
        return new byte[]{0x1D, 0x67, 0x32, 0x00, 20, 0x00};
    }

    /**
     * GS g 2: the printer's autocutter counter.
     */
    public static byte[] getCutterNumber() {
        return new byte[]{0x1D, 0x67, 0x32, 0x00, 50, 0x00};
    }

    /**
     * GS I: the printer's serial number.
     */
    public static byte[] getSerialNumber() {
        return new byte[]{0x1D, 0x49, 0x44};
    }

    /**
     * Opens the first attached printer-class device that the app has permission for and claims
     * its interface. Does nothing while connected.
     */
    public synchronized void connect() {
        if (connected) {
            return;
        }
        UsbManager manager = (UsbManager) Utils.getInstance().getContext().getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            UsbInterface printer = findPrinterInterface(usbDevice);
            if (printer == null) {
                continue;
            }
            if (!manager.hasPermission(usbDevice)) {
                LogUtils.e(TAG, "no permission for " + usbDevice.getDeviceName());
                continue;
            }
            UsbDeviceConnection usbConnection = manager.openDevice(usbDevice);
            if (usbConnection == null || !usbConnection.claimInterface(printer, true)) {
                LogUtils.e(TAG, "cannot open " + usbDevice.getDeviceName());
                continue;
            }
            device = usbDevice;
            connection = usbConnection;
            usbInterface = printer;
            for (int i = 0; i < printer.getEndpointCount(); i++) {
                UsbEndpoint endpoint = printer.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        endpointOut = endpoint;
                    } else {
                        endpointIn = endpoint;
                    }
                }
            }
            connected = true;
            return;
        }
        LogUtils.e(TAG, "no USB printer");
    }

    private static UsbInterface findPrinterInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return usbDevice.getInterface(i);
            }
        }
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        connected = false;
    }

    public synchronized void release() {
        device = null;
        usbInterface = null;
        endpointOut = null;
        endpointIn = null;
    }

    /**
     * Bytes written, or -1 when not connected or the transfer failed.
     */
    public int write(byte[] data, int length) {
        return transferOut(data, length, WRITE_TIMEOUT);
    }

    public int bulkWrite(byte[] data, int length) {
        return transferOut(data, length, largeImage ? LARGE_WRITE_TIMEOUT : WRITE_TIMEOUT);
    }

    private int transferOut(byte[] data, int length, int timeout) {
        UsbDeviceConnection usbConnection = connection;
        if (!connected || usbConnection == null || endpointOut == null) {
            return -1;
        }
        return usbConnection.bulkTransfer(endpointOut, data, length, timeout);
    }

    /**
     * Bytes read within READ_TIMEOUT, 0 or less when none came, -1 when not connected.
     */
    public int read(byte[] buffer) {
        UsbDeviceConnection usbConnection = connection;
        if (!connected || usbConnection == null || endpointIn == null) {
            return -1;
        }
        return usbConnection.bulkTransfer(endpointIn, buffer, buffer.length, READ_TIMEOUT);
    }

    /**
     * Sends the command and reads the printer's answer into reply; returns the bytes read.
     */
    public int transfer(byte[] reply, byte[] command) {
        if (write(command, command.length) < 0) {
            return -1;
        }
        return read(reply);
    }

    public String getVersionInfo() {
        return device == null ? null : device.getVersion();
    }

    public String getPrinterInfo() {
        return device == null ? null : device.getManufacturerName() + " " + device.getProductName();
    }

    public String getHardwareInfo() {
        return device == null ? null : String.format("%04X:%04X", device.getVendorId(), device.getProductId());
    }
}
