package com.galvedex.printerlib.interfaces;

/**
 * Answer to a printer query: code 0 with the value read, or -1 when the printer did not answer.
 */
public interface PrinterResultCallback {
    void printResult(boolean isSuccess, int code, String msg);
}
