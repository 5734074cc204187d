/*
 * Callback through which SerialControl hands each received packet to PrinterStatusThread.
 */
package com.galvedex.print.status;

import com.galvedex.print.serial.SerialPacket;

/**
 * @ClassName DataReceivedListener
 * @Description 数据接收监听
 */
public interface DataReceivedListener {
    void onDataReceived(SerialPacket packet);
}
