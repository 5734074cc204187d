package com.galvedex.print.callback;

/**
 * Result of one queued PrintJob: whether it went through, and the printer's reply when there is
 * one.
 */
public interface PrintCallback {
    void printResult(boolean isSuccess, byte[] data);
}
