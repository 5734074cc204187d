package com.galvedex.printerlib.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothUtil {
    /**
     * Serial Port Profile, which Bluetooth receipt printers serve.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Opens an RFCOMM socket to the device and connects it. A failed connect is logged and the
     * socket comes back unconnected, so that the caller can close it and connect again.
     */
    @SuppressLint("MissingPermission")
    public static BluetoothSocket connectDevice(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            LogUtils.e("BluetoothUtil", "connect failed: " + e);
        }
        return socket;
    }
}
