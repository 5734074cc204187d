/*
 * Holds one unit of printer traffic: the bytes to send, any response bytes, the callback to report
 * to, and status flags. PrintThread reads started to choose between reporting a result through the
 * callback and passing the job on to a follow-up queue; every flag starts false.
 */
package com.galvedex.print.job;

import com.galvedex.print.callback.PrintCallback;

public class PrintJob {
    /**
     * 是否重试
     */
    public boolean retry=false;
    /**
     * 是否在打印中
     */
    public boolean printing;
    /**
     * 打印是否开始
     */
    public boolean started;
    /**
     * 打印是否结束
     */
    public boolean finished;
    /**
     * 当前需要发送的数据
     */
    public byte[] data;
    /**
     * 响应的数据
     */
    public byte[] response;
    /**
     * 响应回调
     */
    public PrintCallback callback;

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isPrinting() {
        return printing;
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * This flag picks dispatchJob's path: when true, the result goes to the callback; when false,
     * the job is passed on to a follow-up queue.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // On USB, dispatchJob reads data.length, so null data throws there and the job is dropped
        // from the queue.
        this.data = data;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public PrintCallback getCallback() {
        return callback;
    }

    public void setCallback(PrintCallback callback) {
        this.callback = callback;
    }
}
