package com.galvedex.printerlib.interfaces;

/**
 * Result code of one transaction: 0 printed, 1 overheating, 2 paper out or cover open, 3 other
 * printer fault, -1 the status query failed.
 */
public interface PrintResultCallback {
    void printResult(int code);
}
