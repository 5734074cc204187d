/*
 * Receives one printer status as a single int from whoever reports it.
 */
package com.galvedex.print.status;

public interface PrinterStatusListener {
    void printerStatus(int status);
}
