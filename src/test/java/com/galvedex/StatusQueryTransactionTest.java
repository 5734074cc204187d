/*
 * Checks status, queries and transactions over USB. startOn builds a new instance on another
 * model: status comes from the connection by default, from the printer's reply on Swift, and from
 * status files on Falcon. Queries get the replies that UsbPrinter.answer ties to their request
 * bytes.
 */
package com.galvedex;

import com.galvedex.host.UsbPrinter;
import com.galvedex.print.core.PrinterCore;
import com.galvedex.printerlib.IminPrintUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Transactions, printer status and printer queries on the stand-in USB printer.
 */
public class StatusQueryTransactionTest extends PrinterTestBase {
    public static final IminPrintUtils.PrintConnectType USB = IminPrintUtils.PrintConnectType.USB;

    /**
     * Builds a new instance on the model, as an app on that device starts.
     */
    private void startOn(String model) {
        printer.disConnectDevices();
        // Set before getInstance so that the new instance is built for this model.
        ShadowBuild.setModel(model);
        UsbPrinter.reset();
        printer = IminPrintUtils.getInstance(context);
        printer.initPrinter(USB);
    }

    @Test
    public void statusFollowsTheConnection() {
        await("status 0", () -> printer.getPrinterStatus(USB) == 0);
        List<Integer> calls = new CopyOnWriteArrayList<>();
        // Only the USB request calls back, with 0. The SPI request makes no call, and Bluetooth
        // returns -1.
        printer.getPrinterStatus(USB, calls::add);
        printer.getPrinterStatus(IminPrintUtils.PrintConnectType.SPI, calls::add);
        assertEquals(List.of(0), calls);
        assertEquals(-1, printer.getPrinterStatus(IminPrintUtils.PrintConnectType.BLUETOOTH));

        printer.disConnectDevices();
        // Detached before the new instance connects, so the status falls to -1.
        UsbPrinter.detach(context);
        printer = IminPrintUtils.getInstance(context);
        printer.initPrinter(USB);
        await("status -1", () -> printer.getPrinterStatus(USB) == -1);
    }

    @Test
    public void queryModelsTakeTheStatusFromThePrintersReply() {
        startOn("Swift");
        UsbPrinter.answer(new byte[0], bytes(0x04));
        await("paper out", () -> printer.getPrinterStatus(USB) == 3);
        UsbPrinter.answer(new byte[0], bytes(0x12));
        await("ready", () -> printer.getPrinterStatus(USB) == 0);
    }

    @Test
    public void ioModelsReadTheStatusFiles() {
        startOn("Falcon");
        // The GPIO files don't exist here: the reader gives no code, and so -1.
        await("no IO status", () -> printer.getPrinterStatus(USB) == -1);
        // The link is still up while the status reads -1, so on this model status doesn't follow
        // the connection.
        assertTrue(PrinterCore.connected);
    }

    @Test
    public void queriesAnswerWithTheValueFromTheReply() {
        // Replies carry the 0x5F header and NUL end that readBufferBytesAnalysis reads.
        // serialNumber is cleared so that no earlier value answers from cache.
        UsbPrinter.answer(PrinterCore.getPaperDistance(), bytes(0x5F, '1', '2', '3', 0));
        UsbPrinter.answer(PrinterCore.getSerialNumber(), bytes(0x5F, 'G', 'X', '2', '0', '2', '6', '0', '0', '0', '1', 0));
        List<String> answers = new CopyOnWriteArrayList<>();
        IminPrintUtils.serialNumber = "";
        // One at a time: replies that come together are read as one.
        printer.getPrinterPaperDistance((ok, code, value) -> answers.add(ok + " " + code + " " + value));
        await("the distance", () -> answers.size() == 1);
        // With no reply set, the cutter query answers false, -1 and an empty value, though its
        // request still reaches the paper.
        printer.getPrintCutterNumber((ok, code, value) -> answers.add(ok + " " + code + " " + value));
        await("no cutter number", () -> answers.size() == 2);
        printer.getPrinterSerialNumber((ok, code, value) -> answers.add(ok + " " + code + " " + value));
        await("the serial number", () -> answers.size() == 3);
        assertEquals(List.of("true 0 123", "false -1 ", "true 0 GX20260001"), answers);
        assertTrue(UsbPrinter.indexOf(UsbPrinter.paper(), PrinterCore.getCutterNumber()) >= 0);

        // Now that the value is held in serialNumber, it comes back at once and is checked without
        // waiting. It is cleared afterwards so that later tests query the printer.
        printer.getPrinterSerialNumber((ok, code, value) -> answers.add("cached " + value));
        assertEquals("cached GX20260001", answers.get(3));
        IminPrintUtils.serialNumber = "";
    }

    @Test
    public void transactionPrintsTheBatchAsOneWrite() {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        printer.enterPrinterBuffer(true);
        // Held until commit, then sent as one write, 1B 21 01 0A, which reports 0.
        printer.sendRAWData(bytes(0x1B, 0x21, 0x01));
        printer.printAndLineFeed();
        printer.commitPrinterBuffer(codes::add);
        await("the result", () -> codes.contains(0));
        assertTrue(UsbPrinter.writes().stream().anyMatch(write ->
                java.util.Arrays.equals(write, bytes(0x1B, 0x21, 0x01, 0x0A))));

        printer.sendRAWData(bytes(0x1B, 0x21, 0x02));
        // Still buffered after the commit. exitPrinterBuffer(true) prints it and reports a second
        // 0, and commitTransPrint then turns false.
        printer.exitPrinterBuffer(true, codes::add);
        await("the exit result", () -> codes.size() == 2);
        assertEquals(List.of(0, 0), codes);
        await("normal printing again", () -> !IminPrintUtils.commitTransPrint);
        // The marker prints again outside a transaction.
        flush();
    }
}
