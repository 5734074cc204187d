/*
 * Moves each test from the USB setup onto model M2. The USB link is closed, serial state is reset,
 * and a PtyPrinter is linked at /dev/ttyMT1 before initPrinter(SPI), so the library's port writes
 * land at the pty's far end. Tests read those bytes with received, which accumulates, so searches
 * start at 0. They push printer replies with send, which the library turns into status.
 */
package com.galvedex;

import com.galvedex.print.io.TextRenderer;
import com.galvedex.print.serial.PrinterBuffer;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.serial.SerialHelper;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The serial helper, and printing, transactions and status on an SPI model ("M2", port
 * /dev/ttyMT1) whose printer is the far end of a pseudo-terminal.
 */
public class SpiTest extends PrinterTestBase {
    public static final IminPrintUtils.PrintConnectType SPI = IminPrintUtils.PrintConnectType.SPI;
    private PtyPrinter spi;

    @Before
    public void startOnSpiModel() throws IOException, InterruptedException {
        printer.disConnectDevices();
        ShadowBuild.setModel("M2");
        // Cleared so that writes wait for a fresh ready reply; the last test shows that a write
        // made before that reply never arrives.
        SerialHelper.statusReady = false;
        SerialControl.getInstance().close();
        // Linked before initPrinter(SPI), so the path exists when the library opens it.
        spi = new PtyPrinter("/dev/ttyMT1");
        printer = IminPrintUtils.getInstance(context);
        printer.initPrinter(SPI);
    }

    @After
    public void closeSpi() throws IOException {
        printer.disConnectDevices();
        SerialControl.getInstance().close();
        spi.close();
    }

    private byte[] awaitSpi(byte[] expected) {
        await("bytes at the SPI printer", () -> indexOf(spi.received(), expected, 0) >= 0);
        return spi.received();
    }

    @Test
    public void printsReachTheSerialPort() {
        // The first six bytes the printer receives are 1B 40 1D 02 09 01.
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x02, 0x09, 0x01), java.util.Arrays.copyOf(awaitSpi(bytes(0x1B, 0x40)), 6));
        // The text arrives as one raster 48 bytes (384 dots) wide. Awaiting the feed sent after it
        // makes sure the text has already arrived.
        printer.printText("SPI");
        printer.sendRAWData(bytes(0x1B, 0x4A, 0x30));
        byte[] received = awaitSpi(bytes(0x1B, 0x4A, 0x30));
        assertEquals(1, rasters(received).size());
        assertEquals(384 / 8, rasters(received).get(0).widthBytes);
    }

    @Test
    public void rendererCommandsGoToTheSerialPort() {
        printer.sendRAWData(bytes(0x1B, 0x4A, 0x31));
        awaitSpi(bytes(0x1B, 0x4A, 0x31));
        TextRenderer renderer = TextRenderer.getInstance();
        TextRenderer.sendStatusQuery();
        renderer.sendPaperCommand();
        renderer.checkPrintResult(status -> { });
        PrintUtils.getInstance().printSPISelfByte(bytes(0x0A));
        // 0x0B is buffered, then cleared, and never sent. 0x0C, buffered after the clear, goes out
        // on the second flush.
        PrinterBuffer.buffer.write(0x0B);
        renderer.clearPrinterBuffer();
        renderer.flushPrinterBuffer();
        PrinterBuffer.buffer.write(0x0C);
        renderer.flushPrinterBuffer();
        // The calls' bytes arrive back to back, in call order.
        byte[] expected = bytes(0x10, 0x04, 0x02, 0x1D, 0x00, 0x21, 0x1D, 0x72, 0x01, 0x0A, 0x0C);
        byte[] received = awaitSpi(expected);
        assertEquals(-1, indexOf(received, bytes(0x0B), 0));
    }

    @Test
    public void statusFollowsWhatThePrinterPushes() throws IOException {
        // After 0x72 the second byte decides: 34 gives 5 and 31 gives 3. The single bytes 0x12,
        // 0x16, 0x07 and 0xFF give 0, 99, 7 and -1.
        spi.send((byte) 0x12);
        await("ready", () -> printer.getPrinterStatus(SPI) == 0);
        spi.send((byte) 0x72, (byte) 0x34);
        await("overheating", () -> printer.getPrinterStatus(SPI) == 5);
        spi.send((byte) 0x72, (byte) 0x31);
        await("paper out", () -> printer.getPrinterStatus(SPI) == 3);
        spi.send((byte) 0x16);
        await("0x16", () -> printer.getPrinterStatus(SPI) == 99);
        spi.send((byte) 0x07);
        await("0x07", () -> printer.getPrinterStatus(SPI) == 7);
        spi.send((byte) 0xFF);
        await("no printer", () -> printer.getPrinterStatus(SPI) == -1);
        List<Integer> calls = new CopyOnWriteArrayList<>();
        // The callback form calls back once, right away, with the current code; the list is
        // checked without waiting.
        printer.getPrinterStatus(SPI, calls::add);
        assertEquals(List.of(-1), calls);
    }

    /**
     * Waits for the condition while the printer keeps sending the reply.
     */
    private void awaitSending(String what, byte[] reply, java.util.function.BooleanSupplier condition) {
        // Re-sending on every poll keeps a reply waiting whenever the library next reads, and
        // await's 15 s limit still ends the loop.
        await(what, () -> {
            try {
                spi.send(reply);
                Thread.sleep(80);
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    @Test
    public void transactionFaultIsReportedAndTheBatchPrintedAgain() {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        byte[] batch = bytes(0x1B, 0x21, 0x22, 0x0A);
        printer.enterPrinterBuffer(true);
        printer.sendRAWData(batch);
        printer.commitPrinterBuffer(codes::add);
        // Ready: the batch is printed after the print ticket, then its result is asked for.
        awaitSending("the batch", bytes(0x12), () -> indexOf(spi.received(), batch, 0) >= 0);
        int ticket = indexOf(spi.received(), IminPrintUtils.startPrintTicket(), 0);
        assertTrue(ticket >= 0 && ticket < indexOf(spi.received(), batch, 0));
        // An overheating reply that comes while the result is awaited is reported as code 1.
        awaitSending("overheating", bytes(0x72, 0x34), () -> codes.contains(1));
        // Every fourth plain reply answers a result query as printed.
        awaitSending("printed", bytes(0x12), () -> codes.contains(0));
        int first = indexOf(spi.received(), batch, 0);
        // A second copy after the first shows that the batch was printed again after the fault.
        assertTrue(indexOf(spi.received(), batch, first + 1) > first);
    }

    @Test
    public void serialHelperWritesOnceThePrinterIsReady() throws Exception {
        // The library's SPI port is closed first, because this test opens its own port on a
        // temporary path.
        printer.disConnectDevices();
        SerialControl serial = SerialControl.getInstance();
        serial.close();
        SerialHelper.statusReady = false;
        try (PtyPrinter port = new PtyPrinter(Files.createTempDirectory("spi").resolve("port").toString())) {
            assertTrue(serial.setPortPath(port.port()));
            serial.open();
            assertTrue(serial.isOpen());
            // Changing the baud rate on the open port is refused.
            assertFalse(serial.setBaudRate(9600));
            List<byte[]> packets = new CopyOnWriteArrayList<>();
            serial.setDataListener(packet -> packets.add(packet.data));

            // Written before any ready reply, 0x55 is never sent. The 0x12 reply sets statusReady
            // and is the listener's first packet.
            serial.write(bytes(0x55));
            port.send((byte) 0x12);
            await("the ready reply", () -> SerialHelper.statusReady);
            assertArrayEquals(bytes(0x12), packets.get(0));
            serial.write(bytes(0x0A));
            serial.writeHex("0B0C");
            // This text goes out as the two bytes C6 B1, not as UTF-8.
            serial.writeText("票");
            serial.sendBytes(bytes(0x0D));
            serial.sendPrinterStatus();
            serial.pauseSending();
            serial.resumeSending();
            // The writes arrive in order, with sendPrinterStatus last as 10 04 01; pausing and
            // then resuming leaves nothing held back.
            byte[] expected = bytes(0x0A, 0x0B, 0x0C, 0xC6, 0xB1, 0x0D, 0x10, 0x04, 0x01);
            await("the writes", () -> indexOf(port.received(), expected, 0) >= 0);
            assertEquals(-1, indexOf(port.received(), bytes(0x55), 0));

            serial.close();
            assertFalse(serial.isOpen());
        }
        // Line breaks are dropped, so a, newline, b, newline reads as ab.
        assertEquals("ab", serial.readAll(new ByteArrayInputStream("a\nb\n".getBytes()), "UTF-8"));
    }
}
