package com.galvedex.example;

import android.content.Context;

import com.galvedex.host.UsbPrinter;
import com.galvedex.print.serial.HexUtils;
import com.galvedex.printerlib.IminPrintUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app prints a line of text, a QR code and a cut on the USB stand-in printer,
 * then shows in hex what the printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    @Test
    public void printReceipt() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        UsbPrinter.attach(context);

        IminPrintUtils printer = IminPrintUtils.getInstance(context);
        printer.initPrinter(IminPrintUtils.PrintConnectType.USB);
        printer.printText("Hello, printer\n");
        printer.printQrCode("https://example.com", 1);
        printer.partialCut();

        byte[] cut = {0x1D, 0x56, 0x01};
        long end = System.currentTimeMillis() + 15000;
        while (UsbPrinter.indexOf(UsbPrinter.paper(), cut) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        System.out.println("The printer received " + UsbPrinter.paper().length + " bytes:");
        System.out.println(HexUtils.bytesToHex(UsbPrinter.paper()));
        printer.disConnectDevices();
    }
}
