/*
 * Tracks printer status and sends each new value to one static listener, to every listener in a
 * shared map, and, through a posted task, to three static status setters. Status comes in two
 * ways. The constructor hooks a listener onto the SerialControl singleton that parses each
 * incoming packet. run() loops with a 400 ms sleep and, by device type and model name, either
 * queues a query command, reads status through PrinterStatusManager, or reports -1 when
 * PrinterCore is not connected. For one model-name match it also installs a callback on
 * USBReadThread, which then delivers USB replies here; both queued queries are sent only while
 * addCallback has registered at least one listener.
 */
package com.galvedex.print.status;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import com.galvedex.print.callback.PrintCallback;
import com.galvedex.print.core.PrinterCore;
import com.galvedex.print.io.TextRenderer;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.serial.SerialPacket;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @ClassName PrinterStatusThread
 * @Description 打印机状态
 */
@SuppressLint("LongLogTag")
public class PrinterStatusThread implements Runnable {
    public static final String TAG = "IminPrintUtils_PrinterStatusThread";
    /**
     * Registered listeners keyed by the id addCallback hands out; a ConcurrentHashMap, so
     * dispatchStatus and removeCallback can iterate while other threads add or remove entries.
     */
    public static ConcurrentHashMap<Long, PrinterStatusListener> callbacks = new ConcurrentHashMap<>();
    /**
     * Next key for callbacks; starts at 0 and only grows, so keys stay unique even after removals.
     */
    public static long nextCallbackId = 0;
    /**
     * Single listener set by setStatusListener; dispatchStatus calls it first, before the posted
     * task and before the map entries, and skips it when null.
     */
    public static PrinterStatusListener statusListener;
    /**
     * Checked once per pass, so setting it false from another thread lets run() finish after its
     * current iteration and sleep.
     */
    public volatile boolean running = true;
    public static boolean needSetListener = true;

    public static void setStatusListener(PrinterStatusListener statusListener) {
        PrinterStatusThread.statusListener = statusListener;
    }

    /**
     * Walks every key and removes each entry holding this very instance, so a listener added twice
     * loses both entries; a null listener removes nothing.
     */
    public static void removeCallback(PrinterStatusListener listener) {
        if (null != PrinterStatusThread.callbacks && listener != null) {
            for (Long key : callbacks.keySet()) {
                PrinterStatusListener registered = callbacks.get(key);
                if (registered != null && listener != null
                        && registered == listener
                        && registered.equals(listener)) {
                    PrinterStatusThread.callbacks.remove(key);
                }
            }
        }
    }

    /**
     * Synchronized so two threads can't take the same nextCallbackId; adding the same listener
     * twice gives two entries and two calls per dispatch.
     */
    public static synchronized void addCallback(PrinterStatusListener listener) {
        PrinterStatusThread.callbacks.put(PrinterStatusThread.nextCallbackId, listener);
        needSetListener = true;
        PrinterStatusThread.nextCallbackId++;
    }

    /**
     * Last value from the PrinterStatusManager branch of run(); it starts at 0, and when the model
     * matches neither of that branch's checks it is dispatched unchanged on every pass, except
     * that a disconnected PrinterCore forces -1.
     */
    public int status;

    /**
     * Runs on the caller's thread, which may be the serial listener's, the poll thread or a queued
     * command's callback. The single listener and the map entries are called synchronously; only
     * the three setters are handed to UiThreadHelper.post.
     */
    private void dispatchStatus(final int status) {
        if (statusListener != null) {
            statusListener.printerStatus(status);
        }
        UiThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                PrintUtils.setPrintStatus(status);
                TextRenderer.setConnectState(status);
                IminPrintUtils.setPrinterStatus(status);
            }
        });

        if (null != PrinterStatusThread.callbacks && PrinterStatusThread.callbacks.size() > 0) {
            for (Long key : PrinterStatusThread.callbacks.keySet()) {
                PrinterStatusListener registered = PrinterStatusThread.callbacks
                        .get(key);
                if (registered != null) {
                    registered.printerStatus(status);
                }
            }
        }
    }

    /**
     * A reply equal to this single 0xFF byte is treated as carrying no status and is reported as
     * -1 instead of going through mapStatusOf.
     */
    public byte[] returnStatus = {(byte) 0xFF};
    public int noReplyCount = 0;


    /**
     * Installs the packet listener on the SerialControl singleton; its calls come from whatever
     * thread SerialControl uses, independent of run().
     */
    public PrinterStatusThread() {
        // 添加串口监听
        SerialControl.getInstance().setDataListener(new DataReceivedListener() {
            @Override
            public void onDataReceived(SerialPacket packet) {
                if (packet != null) {
                    try {
                        byte[] readArray = packet.data;
                        int read = packet.length;
                        // Only packet.length counts, not the array length; a packet with zero or
                        // negative length is dropped without any dispatch.
                        if (read > 0) {
                            int printerStatus = -1;
                            noReplyCount = 0;
                            LogUtils.d(TAG, "StatusThread " + "查询打印机状态或者 查询打印结果指令 getPrinterStatus --> \n接收到的指令==》 " + Arrays.toString(readArray));
                            // The byte after the first 0x72 decides the status: 0x30 gives 0, 0x34
                            // gives 5, anything else gives 3. If 0x72 is the last byte, it is
                            // read itself, and so gives 3.
                            if (BytesUtil.contains(readArray, (byte) 0x72)) {
                                int k = Math.min(BytesUtil.indexOf(readArray, (byte) 0x72) + 1, read - 1);
                                if (readArray[k] == 0x30) {
                                    TextRenderer.setStatusCode(readArray[k]);
                                    printerStatus = 0;
                                } else if (readArray[k] == 0x34) {
                                    TextRenderer.setStatusCode(readArray[k]);
                                    printerStatus = 5;
                                } else {
                                    printerStatus = 3;
                                    TextRenderer.setStatusCode(readArray[k]);
                                }
                            } else {
                                // No 0x72 present: a reply equal to returnStatus is reported as -1
                                // at once, anything else has its last counted byte mapped.
                                if (BytesUtil.bytesEquals(readArray, returnStatus)) {
                                    LogUtils.d(TAG, " StatusThread getPrinterStatus values = " + readArray[0] + " noReplyCount:次数" + noReplyCount);
                                    printerStatus = -1;
                                    dispatchStatus(-1);
                                    TextRenderer.setStatusCode(-1);
                                    noReplyCount++;
                                    if (noReplyCount > 50) {
                                        dispatchStatus(-1);
                                        noReplyCount = 0;
                                        TextRenderer.getInstance().initSpiPrinter();
                                    }
                                } else {
                                    // readArray[read - 1] is a signed byte widened to int, so
                                    // bytes from 0x80 up arrive negative, e.g. 0xFF as -1, and
                                    // fall through mapStatusOf's default unchanged.
                                    printerStatus = mapStatusOf(readArray[read - 1]);
                                }
                            }
                            // These two setters get the raw value, 104 included, on this thread;
                            // only dispatchStatus below sees 104 turned into 0.
                            PrintUtils.setPrintStatus(printerStatus);
                            IminPrintUtils.setPrinterStatus(printerStatus);
                            LogUtils.d(TAG, "监听器是否是null statusstatusstatusstatus==>  " + printerStatus + "    " + (statusListener != null));
                            if (printerStatus == 104) {
                                printerStatus = 0;
                            }
                            dispatchStatus(printerStatus);
                            LogUtils.d(TAG, " StatusThread getPrinterStatus values = " + readArray[0] + " printerStatus:" + printerStatus);
                        }
                    } catch (Exception e) {
                        // Any exception while parsing is only logged, and the rest of that
                        // packet's handling is skipped.
                        LogUtils.d(TAG, "onDataReceived " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Maps a raw status byte: 0x16 and 0x32 give 99, 0x12 and 0x00 give 0, 0x1a gives 5, and 0x03,
     * 0x07, 0x01 and 0x08 keep their own value. Any other input comes back as it is, e.g. 0x20
     * gives 32.
     */
    private int mapStatusOf(int status) {
        int printerStatus = -1;
        switch (status) {
            case 22:                    //0x16
            case 50:                    //0x32
                printerStatus = 99;
                break;
            case 18:                    //0x12
            case 0:                     //0x00
                printerStatus = 0;
                break;
            case 3:                     //0x03
                printerStatus = 3;
                break;
            case 7:                     //0x07
                printerStatus = 7;
                break;
            case 1:                     //0x01
                printerStatus = 1;
                break;
            case 26:                    //0x1a
                printerStatus = 5;
                break;
            case 8:                     //0x08
                printerStatus = 8;
                break;
            default:
                return status;
        }
        return printerStatus;
    }

    /**
     * Called on every SPI pass; once more than six listeners are registered, e.g. seven, it posts
     * -1 to the three setters each time. Exceptions are logged, not thrown, so the poll loop keeps
     * going.
     */
    private void reportOverflow() {
        try {
            if (callbacks != null && callbacks.size() > 6) {
                UiThreadHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        PrintUtils.setPrintStatus(-1);
                        TextRenderer.setConnectState(-1);
                        IminPrintUtils.setPrinterStatus(-1);
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "查询打印机状态或者 查询打印结果指令 StatusThread getPrinterStatus   IOException " + e.getMessage());
        }
    }

    @Override
    public void run() {
        // Looper.loop() below is reached only after running turns false or an exception ends the
        // poll loop. The looper is quit first, so it returns and the thread ends.
        Looper.prepare();
        try {
            while (running) {
                // Device type is asked again on every pass, so a change takes effect on the next
                // iteration.
                boolean isSPI = TextRenderer.getInstance().isSpiDevice();
                if (isSPI) {
                    LogUtils.d(TAG, "IminPrintUtils_SPI------> PrinterStatusThread SPI  " + callbacks.size());
                    // The zeroed 4-byte command is queued only while listeners exist, and its
                    // callback only logs the reply; this branch itself never calls dispatchStatus.
                    if (null != callbacks && callbacks.size() > 0) {
                        TextRenderer.getInstance().queueCommand(new byte[4], TextRenderer.getInstance().getEmptyBytes(),
                                true, new PrintCallback() {
                                    @Override
                                    public void printResult(boolean isSuccess, byte[] data) {
                                        LogUtils.d(TAG, "IminPrintUtils_SPI------> 返回值 SPI  " + isSuccess + "    " + Arrays.toString(data));
                                    }
                                });
                    }
                    reportOverflow();
                } else {
                    // Swift、S1、D3 等机型通过发送指令查询状态
                    boolean isSwift = TextRenderer.getInstance().getModelName().contains("Swift");
                    // The model name is fetched anew for each check; two of the matches also need
                    // Utils.getModelId() to contain "P0".
                    if (isSwift || TextRenderer.getInstance().getModelName().contains("S1")
                            || TextRenderer.getInstance().getModelName().contains("D3") || (TextRenderer.getInstance().getModelName().contains("D4")
                            && Utils.getModelId().contains("P0")) || (TextRenderer.getInstance().getModelName().contains("D1w")
                            && Utils.getModelId().contains("P0"))) {
                        // Disconnected means -1 on each pass and no command queued.
                        if (!PrinterCore.connected) {
                            dispatchStatus(-1);
                        } else {
                            LogUtils.d(TAG, "------>返回值 打印机状态 == callbackLinkedHashMap.size()==》 " + callbacks.size());
                            if (null != callbacks && callbacks.size() > 0) {
                                TextRenderer.getInstance().queueCommand(new byte[4], TextRenderer.getInstance().getBlankBytes(),
                                        true, new PrintCallback() {
                                            @Override
                                            public void printResult(boolean isSuccess, byte[] data) {
                                                LogUtils.d(TAG, "------>返回值 打印机状态 == callbackLinkedHashMap.size() " + isSuccess + "    " + Arrays.toString(data));
                                                if (data != null) {
                                                    // index > 0 picks the 0x12 byte; both a miss (-1)
                                                    // and a match at position 0 read data[0]. E.g.
                                                    // [0x05, 0x12] reads 0x12, while [0x05] reads 0x05.
                                                    int index = BytesUtil.indexOf(data, (byte) 0x12);
                                                    int replyStatus = TextRenderer.getInstance().statusFromByte(data[index > 0 ? index : 0]);
                                                    if (replyStatus == -1) {
                                                        dispatchStatus(-1);
                                                    } else {
                                                        dispatchStatus(replyStatus);
                                                    }
                                                }
                                            }
                                        });
                            }
                            // Installs a fresh callback on every connected pass, replacing the
                            // previous one because setStatusCallback overwrites a static field;
                            // USBReadThread then calls it for each non-empty USB reply and after
                            // long runs of empty reads.
                            if (TextRenderer.getInstance().getModelName().contains("Swift")) {
                                USBReadThread.setStatusCallback(new StatusCallback() {
                                    @Override
                                    public void statusCallback(boolean isSuccess, byte[] data, byte[] date) {
                                        int printerStatus = -1;
                                        LogUtils.d(TAG, "------>statusCallback Swift==》USB  " + isSuccess + "    " + Arrays.toString(data));
                                        // isSuccess false dispatches -1, while isSuccess true with
                                        // null data dispatches nothing. Unlike the serial path, a
                                        // reply without 0x72 has its last byte read by
                                        // statusFromByte rather than mapStatusOf, and returnStatus
                                        // is not checked.
                                        if (isSuccess) {
                                            if (data != null) {
                                                if (BytesUtil.contains(data, (byte) 0x72)) {
                                                    int k = Math.min(BytesUtil.indexOf(data, (byte) 0x72) + 1, data.length - 1);
                                                    if (data[k] == 0x30) {
                                                        printerStatus = 0;
                                                    } else if (data[k] == 0x34) {
                                                        printerStatus = 5;
                                                    } else {
                                                        printerStatus = 3;
                                                    }
                                                } else {
                                                    printerStatus = TextRenderer.getInstance().statusFromByte(data[data.length - 1]);
                                                }
                                                dispatchStatus(printerStatus);
                                            }
                                        } else {
                                            dispatchStatus(printerStatus);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // The three exact names use equals while the rest use contains, so a
                        // longer name that only contains one of those three matches only if it
                        // contains another listed string.
                        if (TextRenderer.getInstance().getModelName().contains("Falcon")
                                || TextRenderer.getInstance().getModelName().contains("I22T01")
                                || TextRenderer.getInstance().getModelName().contains("TF1")
                                || TextRenderer.getInstance().getModelName().contains("V3")
                                || TextRenderer.getInstance().getModelName().contains("M2-Max")
                                || TextRenderer.getInstance().getModelName().equals("D1")
                                || TextRenderer.getInstance().getModelName().equals("D1-Pro")
                                || TextRenderer.getInstance().getModelName().equals("D1 Pro")) {
                            status = PrinterStatusManager.codeToState(PrinterStatusManager.readIoStatus());
                        } else if (Utils.getModelId().contains("P4")) {
                            status = PrinterStatusManager.codeToState(PrinterStatusManager.readStatusCode());
                        }
                        if (!PrinterCore.connected) {
                            status = -1;
                        }
                        dispatchStatus(status);
                    }
                }
                // The sleep sits inside the loop, so each branch runs once per pass, at most every
                // 400 ms plus its own running time.
                SystemClock.sleep(400);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
