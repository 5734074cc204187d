package com.galvedex.print.serial;

import java.util.Arrays;

/**
 * One read from the serial port: data holds just the bytes read.
 */
public class SerialPacket {
    public String port;
    public byte[] data;
    public int length;

    public SerialPacket(String port, byte[] buffer, int size) {
        this.port = port;
        this.data = Arrays.copyOf(buffer, size);
        this.length = size;
    }
}
