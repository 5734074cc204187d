/*
 * Wraps one serial port, opened at portPath and baudRate, and sends its replies to a polling
 * ReceiveThread. Each non-empty reply goes to the optional listener and the subclass hook. The
 * reply then sets the static statusReady flag, which every write checks, and may complete the
 * oldest job in TextRenderer.statusQueue. Path and baud rate must be set before open(), because
 * the setters refuse changes while the port is open. A SendThread, when present and unpaused,
 * writes statusQuery every sendInterval ms. A main-looper Handler offers a separate message-driven
 * read loop.
 */
package com.galvedex.print.serial;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.serialport.SerialPort;
import android.util.Log;

import com.galvedex.print.io.TextRenderer;
import com.galvedex.print.job.PrintJob;
import com.galvedex.print.status.DataReceivedListener;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.Arrays;

public abstract class SerialHelper {
    /**
     * resumeSending and pauseSending do nothing while this is null, and open() and close()
     * interrupt it and clear it.
     */
    public SendThread sendThread;
    public SerialPort port;
    public String portPath = "/dev/ttyMT1";
    public int baudRate = 115200;


    /**
     * open() sets this to true and close() sets it to false. While it is true, setBaudRate and
     * setPortPath return false and change nothing.
     */
    public boolean opened = false;
    public InputStream inputStream;
    public OutputStream outputStream;
    public ReceiveThread receiveThread;
    /**
     * SendThread writes these bytes on each cycle, so they are still subject to the statusReady
     * gate in write().
     */
    public byte[] statusQuery = {'0'};
    /**
     * Sent by the private sendPrinterStatus through PrintUtils rather than through write(), so the
     * statusReady flag does not apply to it.
     */
    public byte[] printerStatusCommand = {0x10, 0x04, 0x01};
    public int sendInterval = 500;
    public DataReceivedListener dataListener;
    public String logTag = "IminPrintUtils_SPI SerialHelper";
    /**
     * Counts replies that lack byte 114 while jobs are queued. It is reset only when it reaches 4,
     * so the count carries over from one job to the next.
     */
    public int retryCount = 0;

    /**
     * Static, so all helper instances share it. It starts false, which means write() drops all
     * data until a reply containing byte 0x12 arrives.
     */
    public static boolean statusReady = false;

    /**
     * Message codes handled by the handler below: MSG_READ does one read, and MSG_POLL re-posts
     * itself.
     */
    public final int MSG_READ = 100;
    public final int MSG_POLL = 200;
    public final int MSG_TIMEOUT = 300;
    /**
     * Given to a job's callback instead of the raw reply when the fourth-reply path finds byte 18
     * (0x12).
     */
    public byte[] transmitStatusCommand = new byte[]{29, 114, 48};
    //轮询接收
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, because the handler is bound to the main looper.
            switch (msg.what) {
                case MSG_READ:
                    pollInputStream();
                    break;
                case MSG_POLL:
                    try {
                        if (inputStream == null) {
                            return;
                        }
                        inputStream.available();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Pending copies are removed before the re-post, so only one MSG_POLL is ever
                    // queued. The loop repeats every 30 ms until inputStream is null, and the
                    // early return then ends it.
                    handler.removeMessages(MSG_POLL);
                    handler.sendEmptyMessageDelayed(MSG_POLL, 30);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called on the ReceiveThread for each read that returns data, after dataListener has had the
     * same packet.
     */
    public abstract void onSerialData(SerialPacket serialPacket);


    private void sendPrinterStatus() {
        PrintUtils.getInstance().printSPISelfBytePrint(this.printerStatusCommand);
        Log.d(this.logTag, "sendStatus: bOutArray = " + Arrays.toString(this.printerStatusCommand));
    }

    /**
     * Reads up to 512 bytes. Any data cancels a pending MSG_READ and restarts the MSG_POLL cycle
     * after 20 ms, and the bytes themselves are not passed on. A null inputStream throws
     * NullPointerException, which the catch block prints.
     */
    private void pollInputStream() {
        try {
            byte[] buffer = new byte[512];
            if (this.inputStream.read(buffer) > 0) {
                String str = new String(buffer);
                if (str.length() > 0) {
                    handler.removeMessages(MSG_READ);
                    handler.removeMessages(MSG_POLL);
                    handler.sendEmptyMessageDelayed(MSG_POLL, 20);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All other constructors delegate here. Opening the port is left to open().
     */
    public SerialHelper(String portPath, int baudRate) {
        this.portPath = portPath;
        this.baudRate = baudRate;
    }

    public SerialHelper(String portPath, String baudRate) {
        // Integer.parseInt throws NumberFormatException for text that is not a number.
        this(portPath, Integer.parseInt(baudRate));
    }

    public SerialHelper() {
        this("/dev/ttyMT1", 115200);
    }

    public SerialHelper(String sPort) {
        this(sPort, 115200);
    }

    /**
     * Closes any earlier port and opens a new SerialPort with flags 0 at the current path and
     * baud. It then takes the port's streams and replaces the receive thread. Any SendThread is
     * stopped and not recreated. If the SerialPort constructor throws, the exception reaches the
     * caller and the steps after it are skipped.
     */
    public void open() throws SecurityException, IOException, InvalidParameterException {
        LogUtils.d(this.logTag, "open: sPort= " + this.portPath + ", iBaudRate= " + this.baudRate);
        if (this.port != null) {
            this.port.close();
        }
        this.port = new SerialPort(new File(this.portPath), this.baudRate, 0);
        this.outputStream = this.port.getOutputStream();
        this.inputStream = this.port.getInputStream();
        this.opened = true;
        if (this.receiveThread != null) {
            this.receiveThread.interrupt();
            this.receiveThread = null;
        }
        if (this.sendThread != null) {
            this.sendThread.interrupt();
            this.sendThread = null;
        }
        // Started only after the streams are assigned, so the thread's first pass already sees a
        // non-null inputStream.
        this.receiveThread = new ReceiveThread();
        this.receiveThread.start();
    }

    public void close() {
        // Both threads are interrupted before the port closes. The stream fields keep their old
        // references.
        if (this.sendThread != null) {
            this.sendThread.interrupt();
            this.sendThread = null;
        }
        if (this.receiveThread != null) {
            this.receiveThread.interrupt();
            this.receiveThread = null;
        }
        if (this.port != null) {
            this.port.close();
            this.port = null;
        }
        this.opened = false;
    }

    /**
     * Data is silently dropped while statusReady is false. A failure, including a null
     * outputStream before open(), is printed rather than thrown.
     */
    public void write(byte[] data) {
        try {

            if (statusReady) {
                this.outputStream.write(data);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeHex(String hex) {
        write(HexUtils.hexToBytes(hex));
    }

    public void sendBytes(byte[] bt) {
        write(bt);
    }

    public void writeText(String text) {
        try {
            // Encodes the text as GB18030 and then goes through the same statusReady gate as other
            // writes.
            write(text.getBytes("GB18030"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public int getBaudRate() {
        return this.baudRate;
    }

    public boolean setBaudRate(int iBaud) {
        // The baud rate can change only after close(). While the port is open, the old value is
        // kept and false is returned.
        if (this.opened) {
            return false;
        }
        this.baudRate = iBaud;
        return true;
    }

    public boolean setBaudRate(String sBaud) {
        // Parses with Integer.parseInt, which throws NumberFormatException on text that is not a
        // number.
        return setBaudRate(Integer.parseInt(sBaud));
    }

    public String getPortPath() {
        return this.portPath;
    }

    public boolean setPortPath(String sPort) {
        if (this.opened) {
            return false;
        }
        this.portPath = sPort;
        return true;
    }

    public boolean isOpen() {
        return this.opened;
    }

    public byte[] getStatusQuery() {
        return this.statusQuery;
    }

    public void setStatusQuery(byte[] bQuery) {
        this.statusQuery = bQuery;
    }

    public void setStatusQueryText(String textQuery) {
        // Uses the platform default charset, unlike writeText, which uses GB18030.
        this.statusQuery = textQuery.getBytes();
    }

    public void setStatusQueryHex(String hexQuery) {
        this.statusQuery = HexUtils.hexToBytes(hexQuery);
    }

    public int getSendInterval() {
        return this.sendInterval;
    }

    public void setSendInterval(int iInterval) {
        this.sendInterval = iInterval;
    }

    public void resumeSending() {
        if (this.sendThread != null) {
            // unpause sets the flag and notifies while holding the thread's lock, which wakes the
            // wait() in SendThread.run.
            this.sendThread.unpause();
        }
    }

    public void pauseSending() {
        if (this.sendThread != null) {
            // Only sets the flag. The thread finishes its current write and sleep, then blocks at
            // the next pass through the loop.
            this.sendThread.pause();
        }
    }

    public void setDataListener(DataReceivedListener listener) {
        this.dataListener = listener;
    }

    /**
     * Starts a receive thread unless one is running.
     */
    public void startRead() {
        if (this.receiveThread == null) {
            this.receiveThread = new ReceiveThread();
            this.receiveThread.start();
        }
    }

    public void stopRead() {
        // Interrupting ends the loop at its next check, because SystemClock.sleep keeps the
        // interrupt status instead of clearing it.
        if (this.receiveThread != null) {
            this.receiveThread.interrupt();
            this.receiveThread = null;
        }
    }

    /**
     * One reusable 512-byte buffer serves every read. currentTask holds the last job taken from
     * statusQueue.
     */
    public class ReceiveThread extends Thread {
        public PrintJob currentTask;
        public byte[] buffer;

        public ReceiveThread() {
            this.buffer = new byte[512];
        }

        @Override
        public void run() {
            super.run();
            try {
                while (!isInterrupted()) {
                    if (SerialHelper.this.inputStream != null) {
                        // Reading only when available() is positive means read() does not block,
                        // so the interrupt check runs on every pass.
                        if (SerialHelper.this.inputStream.available() > 0) {
                            int size = SerialHelper.this.inputStream.read(this.buffer);
                            LogUtils.d(SerialHelper.this.logTag, "SPI 8888 sendStatus run:  mInputStream==null ===>" + SerialHelper.this.inputStream.available() + "  ," + "串口返回    " + Arrays.toString(Arrays.copyOf(this.buffer, size)) + "  ，获取事务打印结果队列==》" + TextRenderer.statusQueue.size());

                            if (size > 0) {
                                SerialPacket serialPacket = new SerialPacket(SerialHelper.this.portPath, this.buffer, size);
                                if (SerialHelper.this.dataListener != null) {
                                    SerialHelper.this.dataListener.onDataReceived(serialPacket);
                                }
                                SerialHelper.this.onSerialData(serialPacket);
                                // Reset on every non-empty reply, so a single reply without a 0x12
                                // byte blocks all further writes until a later reply holds one.
                                statusReady = BytesUtil.indexOf(serialPacket.data, (byte) 0x12) != -1;
                            }

                            // This brace-less if governs the whole if/else below, so jobs complete
                            // only while statusQueue has entries.
                            if (TextRenderer.statusQueue != null && TextRenderer.statusQueue.size() > 0)

                                // a reply containing 'r' completes the oldest pending job at once
                                if (BytesUtil.indexOf(Arrays.copyOf(this.buffer, size), (byte) 114) != -1) {
                                    currentTask = TextRenderer.statusQueue.poll();

                                    if (currentTask != null)
                                        if (currentTask.getCallback() != null) {
                                            // Reports success when bytes were read and passes that
                                            // reply's bytes to the callback.
                                            currentTask.getCallback().printResult(size > 0, Arrays.copyOf(this.buffer, size));
                                        }
                                } else {
                                    // otherwise the job is completed every fourth reply
                                    SerialHelper.this.retryCount++;
                                    // For example, with one job queued, replies one to three
                                    // without byte 114 only raise the count. The fourth resets the
                                    // count to 0 and takes the job, and reports success if that
                                    // reply holds byte 18.
                                    if (SerialHelper.this.retryCount == 4) {
                                        SerialHelper.this.retryCount = 0;
                                        currentTask = TextRenderer.statusQueue.poll();
                                        if (currentTask != null)
                                            if (currentTask.getCallback() != null) {
                                                int index = BytesUtil.indexOf(Arrays.copyOf(this.buffer, size), (byte) 18);
                                                currentTask.getCallback().printResult(index != -1, index != -1 ? SerialHelper.this.transmitStatusCommand : Arrays.copyOf(this.buffer, size));
                                            }
                                    }
                                }
                        }
                    } else {
                        // With no stream yet, the thread waits 300 ms and checks again.
                        SystemClock.sleep(300);
                    }

                    // Polls every 10 ms while transPrintMap has entries, and every 50 ms
                    // otherwise.
                    if (IminPrintUtils.transPrintMap.size() > 0)
                        SystemClock.sleep(10);
                    else
                        SystemClock.sleep(50);
                }
            } catch (Throwable t) {
                // Any Throwable ends the loop for good. receiveThread still points to the finished
                // thread, so startRead does not replace it, while open() does.
                t.printStackTrace();
            }
        }
    }


    public class SendThread extends Thread {
        public boolean paused;

        public SendThread() {
            // Starts paused, so run() waits on this object until unpause() is called.
            this.paused = true;
        }

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                synchronized (this) {
                    while (this.paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Goes through write(), so nothing is sent until statusReady is true.
                SerialHelper.this.write(SerialHelper.this.getStatusQuery());
                SystemClock.sleep(SerialHelper.this.getSendInterval());
            }
        }

        public void pause() {
            this.paused = true;
        }

        public synchronized void unpause() {
            this.paused = false;
            notify();
        }
    }


    /**
     * Joins all lines with no separators, so "a\nb\n" becomes "ab". The reader is closed when
     * input ends. On an exception, the text read so far is returned.
     */
    public String readAll(InputStream is, String charSet) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charSet));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    builder.append(line);
                } else {
                    reader.close();
                    return builder.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return builder.toString();
        }
    }
}
