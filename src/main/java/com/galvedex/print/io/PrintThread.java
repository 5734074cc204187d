/*
 * Works as a polling worker that sends the jobs in TextRenderer.commandQueue one at a time. run
 * peeks at the head job, hands it to dispatchJob, and the job is removed only afterwards, so it
 * stays queued while it is being sent. dispatchJob picks a transport from
 * TextRenderer.connectType: USB writes through PrinterCore, Bluetooth through TextRenderer's
 * output writer, and SPI through PrintUtils. Started jobs report to their callback on USB and SPI.
 * Jobs not yet started are passed on after writing to sendQueue, readyQueue or statusQueue,
 * depending on whether their data equals the no-op bytes.
 */
package com.galvedex.print.io;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.print.callback.PrintCallback;
import com.galvedex.print.core.PrinterCore;
import com.galvedex.print.job.PrintJob;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import java.util.Arrays;

@SuppressLint("LongLogTag")
public class PrintThread implements Runnable {
    public static final String TAG = "IminPrintUtils_PrintThread";
    /**
     * run sets this to true while one job is dispatched and back to false after each pass; while
     * it is true, the polling branch is skipped.
     */
    public boolean printing = false;
    /**
     * Volatile, so a false written from another thread ends the while loop on its next check, at
     * most one dispatch plus about 60 ms of sleep later.
     */
    public volatile boolean running = true;
    public PrintJob currentJob;

    public PrintThread() {
        LogUtils.d(TAG,"线程初始化 =====");
    }

    @Override
    public void run() {
        // Looper.loop below runs only after the polling loop ends. The looper is quit first, so it
        // handles what is pending and returns, and the thread ends.
        Looper.prepare();
        try {
            while (running) {
                if (!printing) {
                    if (TextRenderer.commandQueue != null && TextRenderer.commandQueue.size() > 0) {
                        // peek, not poll: the job stays at the head until dispatchJob or the catch
                        // below removes it.
                        currentJob = TextRenderer.commandQueue.peek();
                        if (currentJob != null) {
                            printing = true;
                            try {
                                dispatchJob(currentJob);
                            } catch (Exception e) {
                                // A job that throws is dropped, and the next one is sent.
                                LogUtils.e(TAG," print exception ...." + e.getMessage());
                                TextRenderer.commandQueue.remove(currentJob);
                            }
                        }
                    } else {
                        // With an empty or null queue, this 50 ms plus the 10 ms sleep below gives
                        // about 60 ms between polls.
                        SystemClock.sleep(50);
                    }
                    printing = false;
                }

                SystemClock.sleep(10);
            }
        } catch (Exception e) {
            LogUtils.e(TAG," print exception ...." + e.getMessage());
        }

        Looper.myLooper().quitSafely();
        Looper.loop();
    }




    /**
     * Started jobs get their result reported; unstarted jobs are written and then handed to a
     * follow-up queue. The job is removed from commandQueue at the end in both cases.
     */
    private void dispatchJob(PrintJob job) {
        PrintCallback callback = job.getCallback();
        if (job.isStarted()) {
            if(IminPrintUtils.PrintConnectType.USB.getValue()==TextRenderer.connectType){

                LogUtils.e(TAG,"printbyteUSB   ,===》"+job.isRetry() +"    接收的,subBytes 长度："+job.getData().length);
                // Any write count above zero is reported as success; zero or a negative count is
                // reported as failure, with null data.
                int write =  PrinterCore.getInstance().write(job.getData(), job.getData().length);
                if (callback != null) callback.printResult(write > 0, null);
                LogUtils.e(TAG,"  ,USB写入结果==》 " + write);
            }else if(IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() ==TextRenderer.connectType ){
                // With no writer, nothing is sent and, on this path, no callback fires.
                if(TextRenderer.getOutputWriter()!=null){
                        TextRenderer.getOutputWriter().sendBytes(job.getData());
                }
            }else if(IminPrintUtils.PrintConnectType.SPI.getValue() ==TextRenderer.connectType ){
                PrintUtils.getInstance().printSPISelfByte(job.getData());

                if (callback != null) callback.printResult(true, null);
            }
        } else {
            if(IminPrintUtils.PrintConnectType.USB.getValue()==TextRenderer.connectType){
                LogUtils.i(TAG,"传入的参数===》:   ,write==>  "+ Arrays.toString(job.getData()));
                PrinterCore.getInstance().write(job.getData(), job.getData().length);
                // Data equal to the no-op bytes goes to sendQueue; any other data goes to
                // readyQueue.
                if(BytesUtil.bytesEquals(job.getData(), TextRenderer.getInstance().getNoopBytes())){
                    TextRenderer.sendQueue.offer(job);
                }else{
                    TextRenderer.readyQueue.offer(job);
                }
            }else if(IminPrintUtils.PrintConnectType.SPI.getValue()==TextRenderer.connectType){
                LogUtils.d(TAG,"传入的参数===》:   ,write==>  "+ Arrays.toString(job.getData()));
                PrintUtils.getInstance().printSPISelfByte(job.getData());
                // Only no-op jobs are passed to statusQueue on SPI; other unstarted SPI jobs are
                // only written.
                if(BytesUtil.bytesEquals(job.getData(), TextRenderer.getInstance().getNoopBytes())){
                    TextRenderer.statusQueue.offer(job);
                }
            }

        }
        // Reached only if no step above threw; otherwise the catch in run removes the job.
        TextRenderer.commandQueue.remove(job);
    }


}
