/*
 * Polls PrinterCore's USB connection with a 50 ms sleep per pass and routes each reply to pending
 * jobs in TextRenderer's sendQueue and readyQueue and to the static statusCallback, which
 * PrinterStatusThread installs for one model match. A reply containing 0x72 completes the oldest
 * sendQueue job; other replies complete the oldest readyQueue job and, after repeated misses, a
 * sendQueue job too. Empty reads complete a readyQueue job with a failure flag. The static running
 * flag stops every instance at once, while enabled stops only this one.
 */
package com.galvedex.print.status;

import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import com.galvedex.print.core.PrinterCore;
import com.galvedex.print.io.TextRenderer;
import com.galvedex.print.job.PrintJob;

import java.util.Arrays;

/**
 * @ClassName USBReadThread
 * @Description (usb读取线程)
 */
public class USBReadThread implements Runnable {
    public static final String TAG = "IminPrintUtils_USBReadThread";
    /**
     * Static, so one callback serves every instance; null means replies go only to the job queues.
     */
    public static StatusCallback statusCallback;
    public static volatile boolean running = true;
    public boolean enabled = true;
    /**
     * Reused read target; the merge step keeps it at least 1024 long so the next read has full
     * room.
     */
    public byte[] buffer = new byte[1024];
    /**
     * Counts replies without 0x72 while sendQueue holds jobs; any 0x72 reply resets it.
     */
    public int repliesWithoutStatus = 0;
    /**
     * Consecutive reads returning 0 or less; any non-empty read resets it.
     */
    public int emptyReads = 0;

    public static void setStatusCallback(StatusCallback callback) {
        USBReadThread.statusCallback = callback;
    }

    @Override
    public void run() {
        Looper.prepare();
        while (running && enabled) {
            try {

                int read = PrinterCore.getUsbIo().read(buffer);
                if (read > 0) {
                    //接受到返回值之后，判断 获取状态
                    emptyReads = 0;
                    // A second read right after a hit gathers bytes that arrived in pieces. E.g.
                    // read 10 then moreRead 5: buffer is cut to 10, merged to 15, then copied to
                    // max(15, 1024) = 1024 with the 15 bytes first, and read becomes 15.
                    byte[] more = new byte[1024];
                    int moreRead = PrinterCore.getUsbIo().read(more);
                    if (moreRead > 0) {
                        buffer = Arrays.copyOf(buffer, read);
                        read += moreRead;
                        more = Arrays.copyOf(more, moreRead);
                        //合并数组
                        byte[] merged = BytesUtil.byteMerger(buffer, more);
                        buffer = Arrays.copyOf(merged, Math.max(read, 1024));
                    }
                    //判断 是否是获取的状态
                    int statusIndex = BytesUtil.indexOf(Arrays.copyOf(buffer, read), (byte) 0x72);
                    if (statusIndex != -1) {
                        repliesWithoutStatus = 0;
                        // 收到状态返回值，回调发送队列中的任务
                        if (TextRenderer.sendQueue != null && TextRenderer.sendQueue.size() > 0) {
                            PrintJob printJob = TextRenderer.sendQueue.poll();
                            if (printJob != null && printJob.getCallback() != null) {
                                printJob.getCallback().printResult(read > 0, Arrays.copyOf(buffer, read));
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "传入的参数===》1:   " + ",write 事务打印==>  " + TextRenderer.sendQueue.size());
                        if (TextRenderer.sendQueue != null && TextRenderer.sendQueue.size() > 0) {
                            //如果 已经多次没有返回值了 可以关闭事务 不继续执行事务
                            repliesWithoutStatus++;
                            // E.g. the 16th reply without 0x72 while jobs wait pops one sendQueue
                            // job, hands it that reply, and counting starts again.
                            if (repliesWithoutStatus > 15) {
                                repliesWithoutStatus = 0;
                                PrintJob printJob = TextRenderer.sendQueue.poll();
                                if (printJob != null && printJob.getCallback() != null) {
                                    printJob.getCallback().printResult(read > 0, Arrays.copyOf(buffer, read));
                                }
                            }
                        }
                        // readyQueue is polled only for replies without 0x72, one job per reply.
                        if ((TextRenderer.readyQueue != null && TextRenderer.readyQueue.size() > 0)) {
                            PrintJob printJob = TextRenderer.readyQueue.poll();
                            if (printJob != null) {
                                LogUtils.d(TAG, "传入的参数2===》:   " + ",write==>  " + Arrays.toString(printJob.getData()));
                                LogUtils.i(TAG, "------>返回值 状态线程读取返回 ====》 " + read + "  ,   " + Arrays.toString(Arrays.copyOf(buffer, read)));
                                if (printJob.getCallback() != null) {
                                    printJob.getCallback().printResult(read > 0, Arrays.copyOf(buffer, read));
                                }
                            }
                        }
                    }
                    // Every non-empty reply reaches statusCallback, whether or not it completed a
                    // job.
                    if (statusCallback != null) {
                        statusCallback.statusCallback(read > 0, Arrays.copyOf(buffer, read), null);
                    }
                } else {
                    emptyReads++;
                    // After 16 consecutive empty reads, at least 16 × 50 ms of sleep,
                    // statusCallback gets isSuccess false and one byte copied from the start of
                    // buffer.
                    if (emptyReads > 15) {
                        emptyReads = 0;
                        // 连续多次未读取到返回值
                        if (statusCallback != null) {
                            statusCallback.statusCallback(read > 0, read <= 0 ? Arrays.copyOf(buffer, 1) : Arrays.copyOf(buffer, read), null);
                        }
                    }
                    // A waiting readyQueue job is completed on every empty read, with isSuccess
                    // false and that same one-byte copy.
                    if ((TextRenderer.readyQueue != null && TextRenderer.readyQueue.size() > 0)) {
                        PrintJob printJob = TextRenderer.readyQueue.poll();
                        if (printJob != null) {
                            LogUtils.d(TAG, "传入的参数3===》:   " + ",write==>  " + Arrays.toString(printJob.getData()));
                            LogUtils.i(TAG, "------>返回值 状态线程读取返回 ====》 " + read);
                            if (printJob.getCallback() != null) {
                                printJob.getCallback().printResult(read > 0, read <= 0 ?
                                        Arrays.copyOf(buffer, 1) : Arrays.copyOf(buffer, read));
                            }
                        }
                    }
                }
                SystemClock.sleep(50);
            } catch (Exception e) {
                // An exception from a read or a callback skips the sleep, so after this log the
                // loop tries again at once.
                LogUtils.d(TAG, "传入的参数===》:,e.getMessage()==>  " + e.getMessage());
            }
        }
        // Reached when running or enabled turns false; quitting before loop() makes loop() return
        // at once, so the thread ends.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
