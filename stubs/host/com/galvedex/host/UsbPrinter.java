/*
 * Stand-in for the USB receipt printer, a device: a Robolectric shadow of UsbDeviceConnection.
 * What bulk OUT transfers write is kept as the paper; bulk IN transfers get the bytes that the
 * printer has to send, waiting up to the transfer's timeout (0 when none came). A caller makes
 * the printer send bytes now (send) or whenever a command arrives (answer). attach builds a
 * printer-class UsbDevice and hands it to ShadowUsbManager with permission. Robolectric's own
 * shadow writes IN transfers out as well, so it can't play the printer.
 */
package com.galvedex.host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter {
    private static final Object lock = new Object();
    private static final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    private static final List<byte[]> writes = new ArrayList<>();
    private static final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
    private static final Map<byte[], byte[]> answers = new LinkedHashMap<>();
    private static UsbDevice device;

    /**
     * A printer-class device (interface class 7, bulk OUT and IN) attached with permission.
     */
    public static UsbDevice attach(Context context) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 0x2013, 0, 0, 0, "Galvedex",
                "Receipt Printer", "1.02", new UsbConfiguration[]{configuration}, "GX0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "GX0001";
            }
        });
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static void detach(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static void reset() {
        synchronized (lock) {
            paper.reset();
            writes.clear();
            outgoing.reset();
            answers.clear();
        }
    }

    /**
     * Everything written to the printer so far.
     */
    public static byte[] paper() {
        synchronized (lock) {
            return paper.toByteArray();
        }
    }

    /**
     * Each bulk OUT transfer so far, in order.
     */
    public static List<byte[]> writes() {
        synchronized (lock) {
            return new ArrayList<>(writes);
        }
    }

    /**
     * The printer sends these bytes now.
     */
    public static void send(byte[] bytes) {
        synchronized (lock) {
            outgoing.write(bytes, 0, bytes.length);
            lock.notifyAll();
        }
    }

    /**
     * From now on the printer sends reply each time a write holds command; an empty command
     * answers empty writes.
     */
    public static void answer(byte[] command, byte[] reply) {
        synchronized (lock) {
            answers.keySet().removeIf(known -> Arrays.equals(known, command));
            answers.put(command, reply);
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (lock) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] written = Arrays.copyOfRange(buffer, offset, offset + length);
                paper.write(written, 0, written.length);
                writes.add(written);
                for (Map.Entry<byte[], byte[]> answer : answers.entrySet()) {
                    byte[] command = answer.getKey();
                    if (command.length == 0 ? length == 0 : indexOf(written, command) >= 0) {
                        send(answer.getValue());
                    }
                }
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (outgoing.size() == 0 && System.currentTimeMillis() < end) {
                try {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            byte[] pending = outgoing.toByteArray();
            int count = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, offset, count);
            outgoing.reset();
            outgoing.write(pending, count, pending.length - count);
            return count;
        }
    }

    /**
     * Where part first stands in data, or -1.
     */
    public static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
