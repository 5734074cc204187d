/*
 * Drives the printer API with the Bluetooth connect type against Robolectric's shadow
 * BluetoothDevice and BluetoothSocket. Each test reads what was sent from the shadow socket's
 * output-stream sink. The setup grants BLUETOOTH_CONNECT and clears TextRenderer's static writer,
 * device and socket, so that every initPrinter starts unconnected. The tests cover a committed
 * transaction reaching the socket, a refused connect followed by a later one, a denied permission,
 * switching between two devices, and PrinterWriter writing into a plain stream.
 */
package com.galvedex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.galvedex.print.io.PrinterWriter;
import com.galvedex.print.io.TextRenderer;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Bluetooth printer, whose stand-in is Robolectric's BluetoothSocket, and the stream writer.
 */
public class BluetoothTest extends PrinterTestBase {
    private BluetoothDevice device;

    @Before
    public void bluetoothDevice() {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        // Without this reset, a connected socket left over from an earlier test would be reused,
        // because initPrinter keeps the socket for the same device.
        TextRenderer.bluetoothWriter = null;
        TextRenderer.getInstance().device = null;
        TextRenderer.getInstance().socket = null;
    }

    /**
     * Reads what reached the socket until it holds the bytes.
     */
    private static byte[] awaitSocket(InputStream sink, ByteArrayOutputStream received, byte[] expected) {
        await("bytes at the socket", () -> {
            try {
                // Drains the sink on every check, so bytes that arrive over several writes pile up
                // in received.
                while (sink.available() > 0) {
                    received.write(sink.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // True once expected appears anywhere in what has arrived so far, not only at the end.
            return indexOf(received.toByteArray(), expected, 0) >= 0;
        });
        // Returns every byte received, including what came before expected, so callers can inspect
        // the whole transaction.
        return received.toByteArray();
    }

    @Test
    public void printsGoToTheBluetoothSocket() {
        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, device);
        BluetoothSocket socket = TextRenderer.getInstance().socket;
        // The connect has already finished when initPrinter returns, so the socket can be checked
        // at once.
        assertTrue(socket.isConnected());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();

        printer.enterPrinterBuffer(true);
        printer.printText("BT");
        printer.sendRAWData(bytes(0x1B, 0x4A, 0x20));
        printer.commitPrinterBuffer(code -> { });
        // ESC J 32 is the last command sent, so its arrival means the whole transaction has
        // reached the socket.
        byte[] paper = awaitSocket(sink, received, bytes(0x1B, 0x4A, 0x20));
        // The committed transaction begins with ESC @, which initialises the printer.
        assertArrayEquals(bytes(0x1B, 0x40), java.util.Arrays.copyOf(paper, 2));
        // The text "BT" arrives as one raster image and not as character bytes.
        assertEquals(1, rasters(paper).size());
        // Once committed, the transaction no longer waits in transPrintMap.
        assertTrue(IminPrintUtils.transPrintMap.isEmpty());

        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, device);
        // Calling initPrinter again for the same connected device keeps its socket instead of
        // opening a new one.
        assertSame(socket, TextRenderer.getInstance().socket);
    }

    @Test
    public void aRefusedConnectPrintsNothingAndTheSamePrinterConnectsLater() throws IOException {
        // The printer is off: its socket refuses to connect, and writes to it fail.
        BluetoothSocket refused = device.createRfcommSocketToServiceRecord(BluetoothUtil.SPP_UUID);
        refused.close();
        // A PipedOutputStream with no reader throws IOException on write, so any send through this
        // socket fails.
        shadowOf(refused).setOutputStream(new PipedOutputStream());
        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, device);
        assertFalse(TextRenderer.getInstance().socket.isConnected());
        printer.sendRAWData(bytes(0x1B, 0x4A, 0x21));
        // Waits until the ESC J 33 request has left both queues, so it cannot be sent later on the
        // new socket.
        await("the request handled", () -> TextRenderer.commandQueue.isEmpty() && IminPrintUtils.printQueueListNor.isEmpty());

        // The printer is on again: the device hands out a new socket.
        ShadowBluetoothDevice.reset();
        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, device);
        BluetoothSocket socket = TextRenderer.getInstance().socket;
        assertTrue(socket.isConnected());
        printer.sendRAWData(bytes(0x1B, 0x4A, 0x20));
        byte[] received = awaitSocket(shadowOf(socket).getOutputStreamSink(), new ByteArrayOutputStream(), bytes(0x1B, 0x4A, 0x20));
        // The request made while the printer was off is dropped, not replayed after the reconnect.
        assertEquals(-1, indexOf(received, bytes(0x1B, 0x4A, 0x21), 0));
    }

    @Test
    public void connectsOnceAllowedAndBackAfterAnotherPrinter() {
        // Without the permission no socket is made; once it is granted the printer connects.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        shadowOf((android.app.Application) context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, device);
        // The shadow throws SecurityException without the permission, and initPrinter then leaves
        // no socket at all.
        assertNull(TextRenderer.getInstance().socket);
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, device);
        BluetoothSocket first = TextRenderer.getInstance().socket;
        assertTrue(first.isConnected());

        // Another printer, then the first one again: each gets a socket of its own.
        ShadowBluetoothDevice.reset();
        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:CC:DD"));
        BluetoothSocket other = TextRenderer.getInstance().socket;
        // Each device reset gives the next initPrinter a socket of its own, so switching printers
        // swaps the socket.
        assertNotSame(first, other);
        ShadowBluetoothDevice.reset();
        printer.initPrinter(IminPrintUtils.PrintConnectType.BLUETOOTH, device);
        BluetoothSocket again = TextRenderer.getInstance().socket;
        assertNotSame(other, again);
        printer.sendRAWData(bytes(0x1B, 0x4A, 0x22));
        // Output goes to the newest socket, the one for the first device again.
        awaitSocket(shadowOf(again).getOutputStreamSink(), new ByteArrayOutputStream(), bytes(0x1B, 0x4A, 0x22));
    }

    @Test
    public void printerWriterSendsBytesAndText() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrinterWriter writer = new PrinterWriter(stream, "GBK");
        writer.initialize();
        writer.sendBytes(bytes(0x0A));
        writer.writeBytes(bytes(0x1B, 0x64, 0x02));
        writer.writeText("票A");
        // initialize writes ESC @, and sendBytes and writeBytes both pass bytes through as they
        // are. "票" becomes the two GBK bytes C6 B1, followed by 'A' as one byte.
        assertArrayEquals(bytes(0x1B, 0x40, 0x0A, 0x1B, 0x64, 0x02, 0xC6, 0xB1, 'A'), stream.toByteArray());
    }
}
