/*
 * Drives a printer from one shared renderer object: it turns text, columns and barcodes into
 * bitmaps, converts bitmaps into printer byte commands, and sends bytes over whichever transport
 * connectType names (USB, serial, Bluetooth or SPI). Text and column rendering draw with one
 * shared TextPaint whose size, weight, underline and typeface come from the setter methods. The
 * static textWidth and bitmapWidth, set by paper-width detection, bound every text layout and
 * scaled image. startPrinter, initPrinter or initBluetoothPrinter must run first: they set
 * connectType, open the link and start the worker threads, while queueData, queueRawData and
 * queueCommand fill the static commandQueue. stopThreads and release undo that setup.
 */
package com.galvedex.print.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.galvedex.print.callback.PrintCallback;
import com.galvedex.print.job.PrintBean;
import com.galvedex.print.job.PrintItem;
import com.galvedex.print.job.PrintJob;
import com.galvedex.print.serial.PrinterBuffer;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.serial.SerialHelper;
import com.galvedex.print.status.PrinterStatusThread;
import com.galvedex.print.status.USBReadThread;
import com.galvedex.print.core.PrinterCore;
import com.galvedex.printerlib.Callback;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.QRCodeInfo;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BarcodeEncoder;
import com.galvedex.printerlib.util.BluetoothUtil;
import com.galvedex.printerlib.util.BmpUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.ThreadPoolManager;
import com.galvedex.printerlib.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TextRenderer {
    /**
     * Static and shared by every instance; the constructor overwrites it, so the most recently
     * constructed renderer's context is the one all instances see.
     */
    public static Context context;
    public static final String TAG = "IminPrintUtilsTH";
    /**
     * Size requested through setTextSize before the fontSizeMode offset is added; textSize holds
     * the size actually applied to the paint.
     */
    public int baseTextSize = 28;


    /**
     * Created on demand by whichever setter or render method needs it first. Every rendering path
     * shares it, so size and colour changes made by one render carry over to the next until set
     * again.
     */
    public TextPaint paint;
    public int textSize = 28;
    public boolean underline = false;
    public boolean bold = false;
    /**
     * Stored by setLineSpacing and never below 1; the StaticLayouts built here take
     * spacingMultiplier instead.
     */
    public float lineSpacing;
    /**
     * Values 0, 1 and 2 select an offset of 0, 10 or 20 that setTextSize adds to baseTextSize;
     * other values leave textSize unchanged there.
     */
    public int fontSizeMode = 0;
    /**
     * When 1, setUnderline and renderTextLayout underline the paint regardless of the underline
     * flag.
     */
    public int styleMode;
    /**
     * Percentage offset turned into a spacing factor as (spacingOffset + 100) / 100, so 20 gives
     * 1.2 and 0 gives 1.0.
     */
    public int spacingOffset;
    /**
     * Passed to every StaticLayout as the line spacing multiplier; setSpacingMultiplier replaces
     * non-positive values with 1, so it stays positive.
     */
    public float spacingMultiplier = 1;

    public Typeface typeface = Typeface.DEFAULT;
    public int fontStyle = Typeface.NORMAL;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    /**
     * Per-column alignments, rebuilt on each renderColumnLayout call and read by column index.
     */
    public List<Layout.Alignment> alignments = new ArrayList<>();
    public static TextRenderer instance = null;
    /**
     * Reassigned by getPrinterCore on every call and set to null by stopThreads and release; code
     * that needs it after a stop should go through getPrinterCore to refill it.
     */
    public static PrinterCore printerCore;
    /**
     * Created by initBluetoothPrinter over the socket's output stream with GBK encoding; every
     * Bluetooth branch in this class writes through it.
     */
    public static PrinterWriter bluetoothWriter;

    /**
     * Static widths shared by every instance: textWidth bounds text and column layouts,
     * bitmapWidth is the widest an image is sent before it is scaled down. setPaperWidth and
     * resetSettings set both together to 576 or 384.
     */
    public static int textWidth = 384;
    public static  int bitmapWidth = 576;

    /**
     * Holds the value of the chosen connection type. At -1, before any init method runs, none of
     * the transport branches match, so the send methods output nothing.
     */
    public static int connectType = -1;
    public static int getBitmapWidth() {

        return bitmapWidth;
    }


    /**
     * Written only through setConnectState; initPrinter runs its connect and width-detection steps
     * only while it reads -1.
     */
    public static volatile int connectState = -1;
    public BluetoothSocket socket;

    public static void setResultCode(int resultCode) {
        TextRenderer.resultCode = resultCode;
    }

    /**
     * Synchronized on the class while getConnectState synchronizes on the instance; the volatile
     * field is what makes the written value visible to other threads.
     */
    public static synchronized void setConnectState(int connectState) {
        TextRenderer.connectState = connectState;
    }



    /**
     * Returns the Bluetooth writer, which stays null until initBluetoothPrinter connects.
     */
    public static PrinterWriter getOutputWriter() {
        return bluetoothWriter;
    }


    /**
     * Returns the one instance held by InstanceHolder, built on first use of that nested class
     * with the context supplied by Utils.
     */
    public static TextRenderer getInstance() {
        return InstanceHolder.obtain();
    }

    /**
     * Assigns the static context, so creating another TextRenderer changes the context seen by all
     * instances.
     */
    public TextRenderer(Context context) {
        this.context = context;
    }

    public List<PrintItem> pendingItems = new ArrayList<>();
    public boolean initFlag=false;
    /**
     * Reassigns the static printerCore from PrinterCore.getInstance on every call, which restores
     * the reference after stopThreads or release cleared it.
     */
    public static PrinterCore getPrinterCore() {

        printerCore = PrinterCore.getInstance();
        return printerCore;
    }

    /**
     * Chooses the paper width from the device model: models matched by the string checks get
     * setPaperWidth(1), that is 384 for both widths, and all others setPaperWidth(0), that is 576.
     */
    private void detectModelWidth() {
        String sModel = Utils.getModel();
        LogUtils.e("sModel", "sModel == >" + sModel);
        if (sModel.contains("") || sModel.equals("") || Utils.getModel().equals("") || sModel.contains("Swift") || sModel.contains("")) {
            setPaperWidth(1);

        } else {
            setPaperWidth(0);
        }
    }

    public volatile boolean running;


    /**
     * Sends the two-byte sequence 27, 64 over the current transport. USB queues it through
     * Utils.addPrintList and, on models matched below, also queues a four-byte sequence and an
     * empty array. Bluetooth writes it directly. SPI sends it, then two four-byte sequences, then
     * the first sequence again, in that order. Any other connectType sends nothing, so connectType
     * must be set before this is called.
     */
    public static void initializePrinter() {
        LogUtils.d(TAG, "initializePrinter connectType=" + connectType);
        byte[] bytes = toByteArray(27, 64);
        if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {
            Utils.addPrintList(bytes);
            if (Build.MODEL.contains("Swift")) {
                byte[] bytes1 = new byte[]{29, 2, 9, 1};

                byte[] bytess = new byte[]{};
                Utils.addPrintList(bytes1);
                Utils.addPrintList(bytess);
            }
        } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType) {

            bluetoothWriter.sendBytes(bytes);
        } else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
            PrintUtils.getInstance().printSPISelfBytePrint(bytes);
            byte[] bytes1 = new byte[]{29, 2, 9, 1};
            PrintUtils.getInstance().printSPISelfBytePrint(bytes1);

            byte[] bytes2 = new byte[]{29, 2, 10, 1};
            PrintUtils.getInstance().printSPISelfBytePrint(bytes2);
            PrintUtils.getInstance().printSPISelfBytePrint(bytes);
        }

    }


    /**
     * Always goes out on the SPI path, whatever connectType holds.
     */
    public static void sendStatusQuery() {
        byte[] statusQueryCommand = new byte[]{0x10, 0x04, 0x02};
        PrintUtils.getInstance().printSPISelfBytePrint(statusQueryCommand);


    }

    /**
     * Accepts 0 through 255 inclusive; a value such as 256 or -1 throws IllegalArgumentException
     * carrying the value in its message.
     */
    public static void checkByteRange(int value) throws IllegalArgumentException {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Parameter invalid " + value);
        }
    }


    /**
     * antiWhite picks white text on a black background (renderTextLayout) over black text on a
     * transparent bitmap (getTextBitmapSpi); either result is kept in lastBitmap for
     * getLastBitmap.
     */
    private Bitmap renderTextSelect(String text, boolean antiWhite) {
        Bitmap bitmap;
        if (antiWhite) {
            bitmap = renderTextLayout(text);
        } else {
            bitmap = getTextBitmapSpi(text);
        }
        lastBitmap = bitmap;
        return bitmap;

    }

    public boolean isEnabled() {
        return enabled;
    }

    public TextRenderer setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Worker references. Each init method starts a worker only while its reference is null;
     * stopThreads signals it and drops the reference, so the next init starts a fresh one.
     */
    public PrintThread printTask;
    public PrinterThread printerTask;
    public PrinterStatusThread statusTask;
    public USBReadThread usbReadThread;

    public static int resultCode = 0;

    /**
     * Full restart. The model is captured before resetSettings because the paper-width choice
     * there reads it, and stopThreads runs first so the queues are empty and the worker references
     * are null, letting the checks below start new workers. SPI models open the serial port and
     * restart reading; all others connect PrinterCore and start the USB read thread. connectType
     * is set before initializePrinter, which dispatches on it.
     */
    public void startPrinter(){
        initFlag=false;
        sessionActive=false;
        this.model = Utils.getModel();
        stopThreads();
        resetSettings();
        if (isSpiDevice()) {
            SerialControl.getInstance().initPort();
            SerialControl.getInstance().stopRead();
            SerialControl.getInstance().startRead();
            connectType = IminPrintUtils.PrintConnectType.SPI.getValue();
        } else {
            this.printerCore = PrinterCore.getInstance();
            printerCore.connect();
            connectType = IminPrintUtils.PrintConnectType.USB.getValue();
            if (usbReadThread == null) {
                usbReadThread = new USBReadThread();
                ThreadPoolManager.getInstance().execute(usbReadThread, "USBReadThread");
            }
        }

        initializePrinter();
        if (printerTask == null) {
            printerTask = new PrinterThread();
            ThreadPoolManager.getInstance().execute(printerTask, "PrinterThread");
        }
        if (printTask == null) {
            printTask = new PrintThread();
            ThreadPoolManager.getInstance().execute(printTask, "PrintThread");
        }

        if (statusTask == null) {
            statusTask = new PrinterStatusThread();
            ThreadPoolManager.getInstance().execute(statusTask, "PrinterStatusThread");
        }

    }
    /*
      getModelName 方法优先返回自定义的model值， 若无自定义，则调用 Utils.getModel() 方法获取系统预设的model值
      @return 当前设备的 model 值
    */
    public String model = "";
    public String getModelName() {
        if (model != null && model.length() > 0){
            return model;
        }
        return Utils.getModel();
    }
    /**
     * True only when the name from getModelName is in Utils.spiDevicesList, so a custom model
     * value can change which transport is chosen.
     */
    public boolean isSpiDevice() {
        if (Utils.spiDevicesList().contains(getModelName())) {
            return true;
        }

        return false;
    }


    /**
     * Lighter than startPrinter: existing workers and style settings are kept, and connecting
     * happens only while getConnectState() returns -1. SPI models take the SPI path whatever type
     * says, though connectType still records type. A BLUETOOTH type on a non-SPI model only starts
     * workers; the socket comes from initBluetoothPrinter. Registered status callbacks are cleared
     * before a new connection.
     */
    public void initPrinter(IminPrintUtils.PrintConnectType type) {
        LogUtils.i("IminPrintUtilsTH", " SDK initPrinter:111  " + type+"     "+getConnectState());
        // Forgets the remembered Bluetooth device, so a later initBluetoothPrinter with the same
        // address takes the new-device branch.
        device =null;
        connectType = type.getValue();
        if (isSpiDevice()) {
            if (getConnectState()==-1) {
                PrinterStatusThread.callbacks.clear();
                initSpiPrinter();
                detectModelWidth();
            }
        } else if (type == IminPrintUtils.PrintConnectType.USB) {
            this.printerCore = PrinterCore.getInstance();
            if (getConnectState()==-1) {
                PrinterStatusThread.callbacks.clear();
                printerCore.connect();
                detectModelWidth();
            }
            if (usbReadThread == null) {
                usbReadThread = new USBReadThread();
                ThreadPoolManager.getInstance().execute(usbReadThread, "USBReadThread");
            }
        }

        // Workers start only when missing, so calling this again does not create duplicates.
        if (printerTask == null) {
            printerTask = new PrinterThread();
            ThreadPoolManager.getInstance().execute(printerTask, "PrinterThread");
        }
        if (printTask == null) {
            printTask = new PrintThread();
            ThreadPoolManager.getInstance().execute(printTask, "PrintThread");
        }

        if (statusTask == null) {
            statusTask = new PrinterStatusThread();
            ThreadPoolManager.getInstance().execute(statusTask, "PrinterStatusThread");
        }

    }

    public BluetoothDevice device;
    /**
     * Connects to a Bluetooth device and keeps the socket for reuse. Missing print workers are
     * started, and the status thread is stopped. The same address, compared case-insensitively,
     * with a connected socket returns at once; the same address without one closes any old socket
     * and reconnects; a new address is remembered and connected after closing a connected socket.
     * Each connect builds a new GBK writer, re-detects paper width and queues the clear bytes. Any
     * exception is printed and not rethrown.
     */
    public  void initBluetoothPrinter(IminPrintUtils.PrintConnectType type, BluetoothDevice device) {
        try {
            if (type == IminPrintUtils.PrintConnectType.BLUETOOTH) {
                connectType = IminPrintUtils.PrintConnectType.BLUETOOTH.getValue();
                if (printerTask == null) {
                    printerTask = new PrinterThread();
                    ThreadPoolManager.getInstance().execute(printerTask, "PrinterThread");
                }
                // On this path the status thread is stopped and not restarted.
                if (statusTask != null) {
                    statusTask.running = false;
                    statusTask = null;
                }
                if (printTask == null) {
                    printTask = new PrintThread();
                    ThreadPoolManager.getInstance().execute(printTask, "PrintThread");
                }
                LogUtils.d(TAG, "  initSpiPrinter:    "+(device!=null)+"   "+device.getAddress()+"    "+(this.device==null));
                if (device != null) {
                    // Reuse check: a socket still connected to the same address is kept as it is.
                    if (this.device!=null&&this.device.getAddress().toLowerCase().equals(device.getAddress().toLowerCase())){
                        LogUtils.d(TAG, "  initSpiPrinter: 111   "+(socket!=null)+"     "+(socket!=null&&socket.isConnected()));
                        if (socket!=null&&socket.isConnected()) {
                            return;
                        }
                        LogUtils.d(TAG, "  initSpiPrinter: 1112   "+(socket!=null)+"  ,mSocket.isConnected() "+(socket!=null&&socket.isConnected()));
                        if (socket!=null) {
                            socket.close();
                        }
                        this.socket = BluetoothUtil.connectDevice(device);
                        bluetoothWriter = new PrinterWriter(socket.getOutputStream(), "GBK");
                        detectModelWidth();
                        // sendRawData places these bytes on commandQueue rather than writing them
                        // to the socket here.
                        getInstance().sendRawData(getClearPrintBytes());
                        return;
                    }else {
                        this.device=device;
                    }
                    LogUtils.d(TAG, "  initSpiPrinter:333    "+(device!=null));
                    if (socket!=null&&socket.isConnected()) {
                        socket.close();
                    }

                    this.socket = BluetoothUtil.connectDevice(device);
                    bluetoothWriter = new PrinterWriter(socket.getOutputStream(), "GBK");
                    detectModelWidth();
                    getInstance().sendRawData(getClearPrintBytes());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Reopens the serial port, restarts reading by stopping before starting, and sends the init
     * bytes. sendInitCommand dispatches on connectType, so its SPI branch fires only when
     * connectType already holds the SPI value.
     */
    public void initSpiPrinter() {
        LogUtils.d(TAG, "  initSpiPrinter:");
        initFlag=false;
        SerialControl.getInstance().initPort();
        SerialControl.getInstance().stopRead();
        SerialControl.getInstance().startRead();
        sendInitCommand();

    }

    /**
     * Runs stopThreads first; the later steps close and drop printerCore and drop printTask only
     * if they are still set afterwards.
     */
    public void release() {
        stopThreads();
        if (printerCore != null) {

                if (printerCore.isConnected()) {
                    printerCore.close();
                }


            printerCore = null;
        }
        if (printTask != null) {

            printTask = null;
        }

    }

    /**
     * Clears commandQueue, the status callbacks and statusQueue but leaves readyQueue and
     * sendQueue. Workers are only signalled through their running or enabled flags and their
     * references dropped; nothing waits for them, so a worker can still be mid-job when this
     * returns. printerCore is closed and released only if connected but dropped either way. Serial
     * reading stops only when connectType is SPI.
     */
    public void stopThreads() {
        if (commandQueue != null && commandQueue.size() > 0) {
            commandQueue.clear();
        }
        if (PrinterStatusThread.callbacks != null && PrinterStatusThread.callbacks.size() > 0) {
            PrinterStatusThread.callbacks.clear();
        }

        if (statusQueue != null && statusQueue.size() > 0) {
            statusQueue.clear();
        }
        if (printerCore != null) {

            if (printerCore.isConnected()){
                printerCore.close();
                printerCore.release();
            }
            printerCore = null;
        }
        if (printerTask != null) {
            printerTask.running = false;
            printerTask = null;
        }


        if (statusTask != null) {
            statusTask.running = false;
            statusTask = null;
        }

        if (connectType == IminPrintUtils.PrintConnectType.SPI.getValue()) {

            SerialControl.getInstance().stopRead();
        }

        if (printTask != null) {
            printTask.running = false;
            printTask = null;
        }
        if (usbReadThread != null) {
            usbReadThread.enabled = false;
            usbReadThread = null;
        }
    }
    /**
     * Static queues shared by every instance; queueData, queueRawData and queueCommand add to
     * commandQueue, and stopThreads clears commandQueue and statusQueue.
     */
    public static Queue<PrintJob> commandQueue = new LinkedList<>();
    public static Queue<PrintJob> readyQueue = new LinkedList<>();
    public static Queue<PrintJob> sendQueue = new LinkedList<>();

    public static Queue<PrintJob> statusQueue = new LinkedList<>();

    public static boolean sessionActive = false;

    /**
     * Goes through getPrinterCore, so the static reference is refreshed first, and returns
     * whatever transfer returns.
     */
    public int writeBytes(byte[] data, byte[] extra) {
        return getPrinterCore().transfer(data, extra);
    }

    public void clearPrinterBuffer() {
        PrinterBuffer.clear();
    }

    public void flushPrinterBuffer() {
        PrinterBuffer.flush();
    }


    /**
     * Sends the same two bytes as initializePrinter without the model-specific extras; SERIAL or
     * an unset connectType sends nothing.
     */
    public void sendInitCommand() {
        LogUtils.e(TAG, "printerByte  ");
        byte[] bytes = new byte[]{27, 64};
        if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {
            Utils.addPrintList(bytes);
        } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType) {
            bluetoothWriter.sendBytes(bytes);
        } else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
            PrintUtils.getInstance().printSPISelfBytePrint(bytes);
        }
    }


    /**
     * Builds a new array on each call, so a caller can change it without affecting later calls.
     */
    public byte[] getClearPrintBytes() {
        LogUtils.e(TAG, "getClearPrint  ");
        return new byte[]{27, 64};
    }




    public byte[] getBlankBytes() {
        return new byte[]{};
    }

    public byte[] getEmptyBytes() {
        return new byte[]{};
    }

    /**
     * Maps a status byte to a code by testing masks in order; the first mask whose bits are all
     * set decides, and a byte matching none gives 0. For example 0x04 gives 3 at the first test,
     * 0x60 passes the first three tests and gives 7, 0x20 fails every earlier mask and gives 6,
     * and 0x00 gives 0.
     */
    public int statusFromByte(byte result) {
        int status = 0;
         if ((result & 0x04) == 4 || (result & 0x56) == 86 || (result & 0x76) == 118) {
            status = 3;
        } else if ((result & 0x60) == 96 || (result & 0x72) == 114 || (result & 0x91) == 145 || (result & 0x32) == 50) {
            status = 7;
        } else if ((result & 0x40) == 64 || (result & 0x52) == 82 || (result & 0x08) == 8) {
            status = 0;
        } else if ((result & 0x16) == 22) {
            status = 0;
        } else if ((result & 0x20) == 32) {
            status = 6;
        } else if ((result & 0x0C) == 12) {
            status = 8;
        }
        return status;
    }

    /**
     * Sends the same five values 16, 20, 2, 1, 8 on each transport: USB hands them to
     * Utils.sendCommonCmd with printerCore, Bluetooth writes them, and SPI uses printSPISelfByte.
     */
    public void sendCommonCmd() {
        if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {
            Utils.sendCommonCmd(printerCore, 16, 20, 2, 1, 8);
        } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType) {
            byte[] value = toByteArray(16, 20, 2, 1, 8);
            bluetoothWriter.sendBytes(value);
        } else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
            byte[] value = toByteArray(0x10, 0x14, 0x02, 1, 8);
            PrintUtils.getInstance().printSPISelfByte(value);
        }

    }

    /**
     * Two model checks can answer early; otherwise the answer comes from a check on the first line
     * of /proc/neostra_hw_info. A missing or empty file or any read error leaves the result false,
     * and the exception's stack trace is printed.
     */
    public boolean isNeostraDevice() {

        if (TextUtils.equals("", android.os.Build.MODEL)) {
            return Utils.getSystemPropertiesBoolean("");
        }
        if (TextUtils.equals("", android.os.Build.MODEL)) {
            return true;
        }
        boolean isDevice = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/neostra_hw_info"));
            String line = "";
            line = br.readLine();
            if (line != null) {
                LogUtils.d(TAG, "" + line.contains(""));
                isDevice = line.contains("");
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDevice;
    }

    public synchronized int getConnectState() {
        return connectState;
    }

    public static int getStatusCode() {
        return statusCode;
    }

    public static void setStatusCode(int statusCode) {
        TextRenderer.statusCode = statusCode;
    }

    /**
     * Status code returned by getStatusCode and checkPrintResult; written through setStatusCode.
     */
    public static volatile int statusCode = 0;


    /**
     * Queues data without the retry flag while IminPrintUtils.exitTransPrintGetByte is false; when
     * it is true the data is dropped without notice. Null data is queued as it is.
     */
    public void sendRawData(byte[] data) {
        LogUtils.e(TAG, "  sendRAWData,==》 " + (data == null));
        if (!IminPrintUtils.exitTransPrintGetByte) {
            queueData(data, null);
        }
    }

    /**
     * Same guard as sendRawData, but queues through queueRawData, which marks the job for retry.
     */
    public void sendRawDataAsync(byte[] res) {
        if (!IminPrintUtils.exitTransPrintGetByte) {
            queueRawData(res, null);
        }
    }

    /**
     * Marks the job started, unfinished and retryable; queueData differs only in leaving retry
     * unset.
     */
    public void queueRawData(byte[] data, PrintCallback callback) {

        PrintJob job = new PrintJob();
        job.setStarted(true);
        job.setFinished(false);
        job.setRetry(true);
        job.setData(data);
        job.setCallback(callback);
        commandQueue.offer(job);
    }

    public void queueData(byte[] data, PrintCallback callback) {
        PrintJob job = new PrintJob();

        job.setStarted(true);
        job.setFinished(false);
        job.setData(data);
        job.setCallback(callback);
        commandQueue.offer(job);
    }

    /**
     * Field mapping differs from the other two queue methods: extra goes into the job's data and
     * data into its response, the job is marked not started and already finished, and complete is
     * stored as the printing flag. Whatever reads commandQueue has to take these fields in that
     * sense.
     */
    public void queueCommand(byte[] data, byte[] extra, boolean complete, PrintCallback callback) {
        PrintJob job = new PrintJob();

        job.setStarted(false);
        job.setFinished(true);
        job.setData(extra);
        job.setResponse(data);
        job.setPrinting(complete);
        job.setCallback(callback);
        commandQueue.offer(job);
    }

    /**
     * Each byte becomes two uppercase hex digits, padded with a leading zero, so {0x0A, (byte)
     * 0xFF} gives "0AFF"; masking with 0xff keeps a negative byte from expanding into eight
     * digits.
     */
    public static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder("");
        for (int i = 0; i < hash.length; i++) {
            String hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString().toUpperCase().trim();
    }

    /**
     * Builds the raster command and returns an element-by-element copy of it.
     */
    public static byte[] copyRasterBytes(int[] pixels, int width, int height) {
        byte[] cmd = buildRasterCommand(pixels, width, height);
        int i = cmd.length;

        if (i == 0) {
            return null;
        }
        byte[] cmdCopy = new byte[i];
        for (int k = 0; k < i; k++) {
            cmdCopy[k] = cmd[k];
        }

        return cmdCopy;
    }

    /**
     * Packs a pixel array row by row into one bit per pixel, most significant bit first, after an
     * 8-byte header of four fixed bytes followed by bytes per row and height, each as low byte
     * then high byte. Rows are padded to whole bytes, so width 10 gives 2 bytes per row and a
     * buffer of 2 * height + 8 bytes. The array must hold at least width * height pixels in row
     * order.
     */
    private static byte[] buildRasterCommand(int[] pixels, int width, int height) {
        int bytesPerRow = width % 8 > 0 ? width / 8 + 1 : width / 8;
        int tlen = bytesPerRow * height + 8;
        byte[] bt = new byte[tlen];
        bt[0] = 0x1d;
        bt[1] = 0x76;
        bt[2] = 0x30;
        bt[3] = 0;
        bt[4] = (byte) bytesPerRow;
        bt[5] = (byte) (bytesPerRow >> 8);
        bt[6] = (byte) height;
        bt[7] = (byte) (height >> 8);
        int k = 8;
        int n = 0;
        int temp = 0;
        for (int i = 0; i < height; i++) //height
        {
            // Every byte of the row except the last takes a full eight pixels; the last byte is
            // filled below because it may be partial.
            for (int j = 0; j < bytesPerRow - 1; j++)  //width
            {
                // A pixel sets its bit when its packed ARGB int is below -1: opaque white is
                // exactly -1 and any pixel with alpha below 0x80 is non-negative, so both stay
                // blank.
                if (pixels[n++] < -1)
                    temp |= 128;
                if (pixels[n++] < -1)
                    temp |= 64;
                if (pixels[n++] < -1)
                    temp |= 32;
                if (pixels[n++] < -1)
                    temp |= 16;
                if (pixels[n++] < -1)
                    temp |= 8;
                if (pixels[n++] < -1)
                    temp |= 4;
                if (pixels[n++] < -1)
                    temp |= 2;
                if (pixels[n++] < -1)
                    temp |= 1;
                bt[k++] = (byte) temp;
                temp = 0;
            }
            // With a width divisible by 8 the last byte takes eight pixels into bits 7 down to 0;
            // otherwise it takes width % 8 pixels from bit 7 down, so width 10 fills bits 7 and 6
            // and leaves the rest 0.
            if (width % 8 == 0) {
                for (int m = 8; m > width % 8; m--) {
                    if (pixels[n++] < -1)
                        temp += (1 << (m - 1));
                }
            } else {
                for (int m = 0; m < width % 8; m++)
                    if (pixels[n++] < -1)
                        temp += (1 << (7 - m));
            }
            bt[k++] = (byte) temp;
            temp = 0;
        }

        return bt;
    }

    /**
     * Starts from 0, so an empty or all-negative array yields 0.
     */
    private int maxValue(int[] nums) {
        int m = 0;
        for (int i = 0; i < nums.length; i++) {
            m = m <= nums[i] ? nums[i] : m;
        }
        return m;
    }

    private int sumValues(int[] nums) {
        int m = 0;
        for (int i = 0; i < nums.length; i++) {
            m += nums[i];
        }
        return m;
    }


    public byte[] getNoopBytes() {
        return new byte[]{};
    }

    public byte[] getStatusBytes() {
        return new byte[]{0x10, 0x12};
    }


    /**
     * Each int is narrowed to its low 8 bits, so 200 becomes (byte) -56 and 256 becomes 0;
     * checkByteRange can reject such values beforehand.
     */
    public static byte[] toByteArray(int... intArray) {

        byte[] byteArray = new byte[intArray.length];

        for (int i = 0; i < intArray.length; ++i) {

            byteArray[i] = (byte) intArray[i];

        }

        return byteArray;

    }

    /**
     * Scratch buffer for printBitmapsWithMode, reset at the start of each call and left holding
     * the final batch afterwards.
     */
    public byte[] mergedBytes;
    /**
     * Result of the last mergeTextBytes call.
     */
    public byte[] textBytes;
    public Bitmap getLastBitmap() {
        return lastBitmap;
    }

    public Bitmap lastBitmap;

    /**
     * Returns null for null, empty or the literal text "null". Mode 0 strips one trailing newline
     * and renders black text; any other mode renders black text untrimmed.
     */
    public Bitmap renderTextWithMode(String text, int mode) {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) return null;
        if (mode == 0) {
            return renderTextTrimmed(text);
        } else {
            return renderTextSelect(text, false);
        }
    }

    /**
     * Same guard; mode 0 strips one trailing newline and renders white on black, any other mode
     * renders white on black untrimmed.
     */
    public Bitmap renderTextMode(String text, int mode) {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) return null;
        if (mode == 0) {

            return renderTextBitmap(text);
        } else {
            return renderTextSelect(text, true);
        }
    }

    /**
     * Removes exactly one trailing newline, so "a\n" becomes "a" and "a\n\n" becomes "a\n"; the
     * length check keeps a lone "\n" as it is.
     */
    public Bitmap renderTextTrimmed(String text) {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) return null;

        if (text.contains("\n") && text.endsWith("\n")) {
            if (text.length() > 1) {
                text = text.substring(0, text.length() - 1);
            }
        }

        return renderTextSelect(text, false);
    }

    /**
     * Concatenates each string's bytes in the platform default charset, in array order, and stores
     * the result in textBytes as well as returning it. Null or empty input gives an empty array; a
     * null element throws NullPointerException.
     */
    public byte[] mergeTextBytes(String[] data) {
        textBytes = new byte[]{};
        if (data != null && data.length > 0) {
            byte[] reset = new byte[]{};
            textBytes = BytesUtil.byteMerger(textBytes, reset);
            for (int i = 0; i < data.length; i++) {
                byte[] bytes = data[i].getBytes();

                textBytes = BytesUtil.byteMerger(textBytes, bytes);

                byte[] reset2 = new byte[]{};
                textBytes = BytesUtil.byteMerger(textBytes, reset2);
            }
            LogUtils.e(TAG, "接收到要打印的文字 ooooo   " + (BytesUtil.bytesToHex(textBytes)));
            byte[] reset2 = new byte[]{};

            textBytes = BytesUtil.byteMerger(textBytes, reset2);

        }
        return textBytes;
    }

    /**
     * Trims like renderTextTrimmed but renders white text on a black background.
     */
    public Bitmap renderTextBitmap(String text) {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) return null;

        if (text.contains("\n") && text.endsWith("\n")) {
            if (text.length() > 1) {
                text = text.substring(0, text.length() - 1);
            }
            LogUtils.e(TAG, "printText2222  " + (text));
        }

        return renderTextSelect(text, true);
    }

    /**
     * 0 selects ALIGN_NORMAL, 1 ALIGN_CENTER and 2 ALIGN_OPPOSITE; any other value keeps the
     * current alignment. It applies to single-text rendering, while columns take their own
     * alignment codes.
     */
    public TextRenderer setAlignment(int alignment) {
        LogUtils.d("test_1_22", "setAlignment   "+alignment);
        switch (alignment) {
            case 0:

                this.alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case 1:
                this.alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case 2:

                this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }
        return this;
    }


    public boolean enabled = true;

    /**
     * Stores the flag as given, but while styleMode is 1 the paint is underlined anyway, so
     * isUnderline can report false for underlined output.
     */
    public TextRenderer setUnderline(boolean underline) {

        this.underline = underline;
        if (paint == null) {
            paint = new TextPaint();
        }
        if (styleMode==1){
            paint.setUnderlineText(true);
        }else {
            paint.setUnderlineText(underline);
        }

        return this;
    }

    /**
     * Uses fake bold on the paint, which thickens the strokes of whatever typeface is set.
     */
    public TextRenderer setBold(boolean bold) {

        this.bold = bold;
        if (paint == null) {
            paint = new TextPaint();
        }
        paint.setFakeBoldText(bold);
        return this;
    }

    /**
     * Zero and negative spacing become 1; the stored value is not passed to the layouts built in
     * this class.
     */
    public TextRenderer setLineSpacing(float lineSpacing) {
        if (lineSpacing < 0 || lineSpacing == 0) {
            lineSpacing = 1;
        }
        this.lineSpacing = lineSpacing;
        LogUtils.d(TAG, "textLineSpacing:" + (lineSpacing));
        return this;
    }

    /**
     * Truncates the multiplier toward zero, so 1.5 reports 1.
     */
    public int getSpacing() {
        return (int) spacingMultiplier;
    }


    public boolean isBold() {
        return bold;
    }

    public boolean isUnderline() {
        return underline;
    }


    /**
     * The applied size is baseTextSize plus the fontSizeMode offset: with size 24, mode 0 gives
     * 24, mode 1 gives 34 and mode 2 gives 44. For any other mode textSize keeps its earlier value
     * even though baseTextSize changed.
     */
    public TextRenderer setTextSize(int size) {
        baseTextSize = size;
        if (paint == null) {
            paint = new TextPaint();
        }
        if (fontSizeMode ==0){
            textSize =baseTextSize;
        }else if (fontSizeMode==1){

            textSize = 10 + baseTextSize;
        }
        else if (fontSizeMode==2){
            textSize = 20 + baseTextSize;
        }
        paint.setTextSize(textSize);
        return this;
    }

    /**
     * A null typeface falls back to Typeface.DEFAULT. This replaces any style applied by
     * setFontStyle, so setFontStyle has to come afterwards.
     */
    public TextRenderer setTypeface(Typeface value) {
        if (value == null) {
            value = Typeface.DEFAULT;
        }
        typeface = value;
        if (paint == null) {
            paint = new TextPaint();
        }
        paint.setTypeface(typeface);
        return this;
    }

    /**
     * Derives a styled typeface from the current one through Typeface.create, so it must follow
     * setTypeface; the style takes Typeface constants such as Typeface.BOLD.
     */
    public TextRenderer setFontStyle(int fontStyle) {

        this.fontStyle = fontStyle;
        if (paint == null) {
            paint = new TextPaint();
        }
        typeface = Typeface.create(typeface, fontStyle);
        paint.setTypeface(typeface);
        return this;
    }


    public TextRenderer setSpacingMultiplier(float spaceMu) {
        if (spaceMu < 0 || spaceMu == 0) {
            spaceMu = 1;
        }
        spacingMultiplier = spaceMu;
        return this;
    }

    /**
     * textWidth is static, so this changes the width for every instance and for every later
     * layout.
     */
    public TextRenderer setTextWidth(int textWidth) {
        this.textWidth = textWidth;
        return this;
    }

    public TextRenderer setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
        return this;
    }

    /**
     * 0 selects 576 for both widths; any other value selects 384.
     */
    public TextRenderer setPaperWidth(int type) {

        if (type == 0) {
            this.textWidth = 576;
            this.bitmapWidth = 576;
        } else {
            this.textWidth = 384;
            this.bitmapWidth = 384;
        }
        LogUtils.e("IminPrintUtils", "textWidth==   " + this.textWidth + "  bitmapWidth==》 " + this.bitmapWidth);
        return this;
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public Bitmap renderColumns(String[] text, int[] columnWeight, int[] columnAlignment, int[] textSize) {
        if (!((text.length == columnWeight.length) && (columnWeight.length == columnAlignment.length) && (columnAlignment.length == textSize.length))) {
            LogUtils.i(TAG, "incorrect parameter length");
            return null;
        }
        return renderColumnLayout(text, columnWeight, columnAlignment, textWidth, textSize, text.length);
    }


    /**
     * Makes two passes over the columns: the first measures each column's layout height so the
     * bitmap is as tall as the tallest column, the second draws each column and shifts the canvas
     * right by that column's width. Each column sets its own text size, and the baseTextSize held
     * on entry is restored at the end.
     */
    private Bitmap renderColumnLayout(String[] texts, int[] weights, int[] aligns, int tw, int[] size, int columnCount) {
        int savedTextSize = baseTextSize;
        alignments.clear();
        // Only codes 0, 1 and 2 add an entry; the loops below read alignments by column index, so
        // each code has to be one of these.
        for (int i = 0; i < aligns.length; i++) {
            switch (aligns[i]) {
                case 0:
                    alignments.add(Layout.Alignment.ALIGN_NORMAL);
                    break;
                case 1:
                    alignments.add(Layout.Alignment.ALIGN_CENTER);
                    break;
                case 2:
                    alignments.add(Layout.Alignment.ALIGN_OPPOSITE);
                    break;
            }
        }

        if (paint == null) {
            paint = new TextPaint();
        }

        int[] layoutHeight = new int[columnCount];
        int sum = sumValues(weights);

        for (int i = 0; i < weights.length; i++) {
            // Per-column sizes apply only when size has one entry per column; otherwise every
            // column uses 28.
            if (size != null && size.length == weights.length) {
                setTextSize(size[i]);
            } else {
                setTextSize(28);
            }
            // Column width is tw * weight / sum in integer division: tw 576 with weights 1, 2, 1
            // gives 144, 288 and 144. A weight sum of 0 throws ArithmeticException.
            StaticLayout myStaticLayout = new StaticLayout(texts[i], paint, (tw * weights[i]) / sum, alignments.get(i), spacingMultiplier, 0, false);
            layoutHeight[i] = myStaticLayout.getHeight();

        }

        // A height of 0, as with no columns, makes createBitmap throw IllegalArgumentException.
        // The background stays transparent and the text takes whatever colour the paint last had,
        // so a previous white-on-black render leaves it white.
        Bitmap newBitmap = Bitmap.createBitmap(tw, maxValue(layoutHeight), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(newBitmap);
        for (int i = 0; i < columnCount; i++) {
            if (size != null && size.length == columnCount) {
                setTextSize(size[i]);
            } else {
                setTextSize(28);
            }
            StaticLayout myStaticLayout = new StaticLayout(texts[i], paint, (tw * weights[i]) / sum, alignments.get(i), spacingMultiplier, 0, false);
            myStaticLayout.draw(canvas);
            canvas.translate((tw * weights[i]) / sum, 0);
        }
        // Restoring through setTextSize recomputes textSize with the current fontSizeMode.
        setTextSize(savedTextSize);
        return newBitmap;
    }

    /**
     * Renders white text on a black background, textWidth wide and as tall as the laid-out text.
     * Before drawing it re-applies the size from baseTextSize and fontSizeMode, bold, underline
     * (forced when styleMode is 1) and a line spacing derived from spacingOffset.
     */
    private Bitmap renderTextLayout(String text) {

        if (paint == null) {
            paint = new TextPaint();
        }
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setUnderlineText(underline);
        paint.setFakeBoldText(bold);

        setTextSize(baseTextSize);
        setBold(bold);
        setUnderline(styleMode == 1 || underline);
        setLineSpacing((spacingOffset + 100) / 100f);


        paint.setColor(Color.WHITE);
        // Uses spacingMultiplier with 1 extra pixel added between lines and no font padding.
        StaticLayout myStaticLayout = new StaticLayout(text, paint, textWidth, alignment, spacingMultiplier, 1, false);
        Bitmap bitmap = Bitmap.createBitmap(textWidth, myStaticLayout.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap black before drawing; without this the background would stay
        // transparent and the white text would not stand out.
        canvas.drawColor(Color.BLACK);
        myStaticLayout.draw(canvas);

        return bitmap;


    }

    /**
     * Black text on a transparent ARGB_4444 bitmap. Unlike renderTextLayout it sets the stored
     * values on the paint directly, without the setters, so styleMode does not force underline
     * here.
     */
    private Bitmap getTextBitmapSpi(String text) {

        LogUtils.d(TAG, "getTextBitmap spi    验证程序的初始   printBitmapText、、开始制作文字图片、、、、、" + (paint == null));
        //获取TextPaint
        if (paint == null) {
            paint = new TextPaint();
        }
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setUnderlineText(underline);
        paint.setFakeBoldText(bold);
        paint.setColor(Color.BLACK);

        StaticLayout myStaticLayout = new StaticLayout(text, paint, textWidth, alignment, spacingMultiplier, 1, false);
        Bitmap bitmap = Bitmap.createBitmap(textWidth, myStaticLayout.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        myStaticLayout.draw(canvas);



        return bitmap;

    }

    /**
     * Builds the command with mode 48 and sends it over the current transport. The serial branch
     * needs an open port and SerialHelper.statusReady, the Bluetooth branch needs a writer, and
     * when no branch matches nothing is sent.
     */
    public void sendPrintPosition(int mm) {
        byte[] value = buildPositionCommand(mm, 48);
        if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType){
            Utils.addPrintList(value);
        }else if (IminPrintUtils.PrintConnectType.SERIAL.getValue() == connectType&&SerialControl.getInstance() != null
                && SerialControl.getInstance().isOpen()
                &&SerialHelper.statusReady){
            SerialControl.getInstance().sendBytes(value);
        }else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType&&bluetoothWriter!= null){
            bluetoothWriter.sendBytes(value);
        }
        else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
            PrintUtils.getInstance().printSPISelfByte(value);
        }

    }
    /**
     * mm is narrowed to a byte, so values above 255 wrap: 300 becomes 44.
     */
    public static byte[] buildPositionCommand(int mm, int mode) {
        // the mode byte is kept within 48..51
        int value = mode < 48 ? 48 : mode;
        if (mode > 51) {
            value = 51;
        }
        return new byte[]{28, 112, (byte) mm, (byte) value};
    }
    /**
     * Counts the ';' characters in data and passes that count with the text to
     * QRCodeInfo.SetNvbmp, then sends the resulting bytes. Returns false when the guard fails or
     * no bytes were built, and true otherwise, even if no transport branch matched.
     */
    public boolean printBarcodeText(String data) {
        if (!"".equalsIgnoreCase(data)) {
            int num = countOccurrences(data, ";");
            byte[] value = buildQrCodeBytes(num, data);
            if (value == null) {
                return false;
            }
            if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType){
                Utils.addPrintList(value);
            }else if (IminPrintUtils.PrintConnectType.SERIAL.getValue() == connectType&&SerialControl.getInstance() != null
                    && SerialControl.getInstance().isOpen()
                    &&SerialHelper.statusReady){
                SerialControl.getInstance().sendBytes(value);
            }else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType&&bluetoothWriter!= null){
                bluetoothWriter.sendBytes(value);
            }else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
                PrintUtils.getInstance().printSPISelfByte(value);
            }

            return true;
        } else {

            return false;
        }


    }
    /**
     * Compares each one-character substring with needle, so a needle longer than one character
     * never matches and the count stays 0.
     */
    public int countOccurrences(String haystack, String needle) {
        int count = 0;
        for (int i = 0; i < haystack.length(); i++) {
            if (haystack.substring(i, i + 1).equals(needle)) {
                count++;
            }
        }
        return count;
    }
    public static byte[] buildQrCodeBytes(int num, String data) {
        LogUtils.i("", "var1==> " + data + "   ,var0==> " + num);
        return new QRCodeInfo().SetNvbmp(num, data);
    }


    /**
     * Wraps the bitmap in a one-item list and prints it with the alignment bytes around each
     * piece.
     */
    public void printBitmap(Bitmap bitmap, int alignmentMode) {
        List<Bitmap> bitmaps = Collections.singletonList(bitmap);
        printBitmapsWithAlignment(bitmaps, alignmentMode);

    }

    /**
     * A bitmap wider than bitmapWidth is scaled down to that width with its aspect ratio kept;
     * narrower ones are left alone. Each bitmap is cut into pieces by BmpUtils.cutBitmap, and each
     * piece becomes an image command placed between a three-byte sequence carrying alignmentMode
     * and the same sequence carrying 0, then sent at once on the current transport.
     */
    private void printBitmapsWithAlignment(List<Bitmap> bitmaps, int alignmentMode) {
        for (Bitmap bitmap : bitmaps) {
            Bitmap adjustedBitmap = bitmap;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int defaultWidth = bitmapWidth;
            if (width > defaultWidth) {
                int scaledWidth = width > defaultWidth ? defaultWidth : width;
                // Multiplies before dividing in integers, so 800 x 400 at width 576 gives 576 *
                // 400 / 800 = 288; any fraction is dropped.
                height = width > defaultWidth ? defaultWidth * height / width : height;
                adjustedBitmap = Bitmap.createScaledBitmap(adjustedBitmap, scaledWidth, height, true);
            }
            ArrayList<Bitmap> segments = BmpUtils.cutBitmap(120, adjustedBitmap);

            for (Bitmap segment : segments) {
                int imgW = segment.getWidth();
                int imgH = segment.getHeight();
                int[] data = BmpUtils.getPixelsByBitmap(segment);
                byte[] bytes = BmpUtils.printDiskImagefile(data, imgW, imgH);
                bytes = BytesUtil.byteMerger(BytesUtil.byteMerger(new byte[]{0x1B, 0x61, (byte) alignmentMode}, bytes), new byte[]{0x1B, 0x61, 0});
                if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {

                    Utils.addPrintList(bytes);
                } else if (IminPrintUtils.PrintConnectType.SERIAL.getValue() == connectType && SerialControl.getInstance() != null && SerialControl.getInstance().isOpen() && SerialHelper.statusReady) {
                    SerialControl.getInstance().sendBytes(bytes);
                } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType && bluetoothWriter != null) {
                    bluetoothWriter.sendBytes(bytes);
                } else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
                    PrintUtils.getInstance().printSPISelfByte(bytes);
                }
            }

        }

    }

    /**
     * Same scaling, cutting and sending as printBitmapsWithAlignment, without the alignment bytes
     * around each piece.
     */
    private void printBitmapsDirect(List<Bitmap> bitmaps) {
        LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()===  " + bitmaps.size());
        for (Bitmap bitmap : bitmaps) {
            Bitmap adjustedBitmap = bitmap;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int defaultWidth = bitmapWidth;
            if (width > defaultWidth) {
                int scaledWidth = width > defaultWidth ? defaultWidth : width;
                height = width > defaultWidth ? defaultWidth * height / width : height;
                adjustedBitmap = Bitmap.createScaledBitmap(adjustedBitmap, scaledWidth, height, true);
            }
            ArrayList<Bitmap> segments = BmpUtils.cutBitmap(120, adjustedBitmap);

            for (Bitmap segment : segments) {
                int imgW = segment.getWidth();
                int imgH = segment.getHeight();
                int[] data = BmpUtils.getPixelsByBitmap(segment);
                byte[] bytes = BmpUtils.printDiskImagefile(data, imgW, imgH);
                if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {

                    Utils.addPrintList(bytes);
                } else if (IminPrintUtils.PrintConnectType.SERIAL.getValue() == connectType && SerialControl.getInstance() != null && SerialControl.getInstance().isOpen() && SerialHelper.statusReady) {
                    SerialControl.getInstance().sendBytes(bytes);
                } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType && bluetoothWriter != null) {
                    bluetoothWriter.sendBytes(bytes);
                } else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
                    PrintUtils.getInstance().printSPISelfByte(bytes);
                }
            }

        }

    }

    public void printBitmaps(List<Bitmap> bitmaps, int alignmentMode) {
        printBitmapsWithAlignment(bitmaps, alignmentMode);
    }

    public void printBitmapDefault(Bitmap bitmap) {
        List<Bitmap> bitmaps = Collections.singletonList(bitmap);
        printBitmapsDirect(bitmaps);
    }

    public int lastResult = -1;
    public List<PrintBean> blockList;

    /**
     * Converts bitmaps into image commands piece by piece. SPI, serial and Bluetooth pieces are
     * sent as they are produced. On USB with API level 26 or later the pieces are collected in
     * blockList and written in batches at the end; on older levels each piece is written at once
     * through bulkWrite. It returns lastResult, the latest bulkWrite result, which keeps its
     * earlier value when this call wrote nothing over USB; mode is only logged.
     */
    public int printBitmapsWithMode(List<Bitmap> printItems, int mode) {
        LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()===  图片图片图片" + printItems.size() +
                "  ,alignmentMode==> " + mode + ", connectType= " + connectType);
        mergedBytes = new byte[]{};
        int height;
        int width;

        blockList = new ArrayList<>();
        for (Bitmap printBitmap : printItems) {
            // The flag on PrinterCore is set per bitmap, so after the loop it reflects only the
            // last one; more than 6000 pixels tall counts as large.
            if (printBitmap.getHeight() > 6000) {
                PrinterCore.largeImage = true;
            } else {
                PrinterCore.largeImage = false;
            }
            width = printBitmap.getWidth();
            int maxWidth = bitmapWidth;

            // Target width is bitmapWidth rounded up to a multiple of 8, so 580 becomes 584 while
            // 576 stays 576; height scales in proportion, so 800 x 1200 with bitmapWidth 576
            // becomes 576 x 864. Only bitmaps wider than bitmapWidth are scaled.
            width = (maxWidth + 7) / 8 * 8;

            height = printBitmap.getHeight() * width / printBitmap.getWidth();


            if ((printBitmap.getWidth() > maxWidth)) {
                printBitmap = Bitmap.createScaledBitmap(printBitmap, width, height, true);
            }


            ArrayList<Bitmap> cutBitmap = BmpUtils.cutBitmap(160, printBitmap);

            LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()=== 4444444  cutBitmap.size=> " + cutBitmap.size());
            for (Bitmap smallBitmap : cutBitmap) {
                width = smallBitmap.getWidth();
                height = smallBitmap.getHeight();
                int[] pixels = BmpUtils.getPixelsByBitmap(smallBitmap);
                byte[] bytesData = BmpUtils.printDiskImagefile(pixels, width, height);
                if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType || IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
                    // SPI pieces leave immediately through printSPISelfBytePrint; only USB reaches
                    // the API level check below.
                    if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {


                        PrintUtils.getInstance().printSPISelfBytePrint(bytesData);
                    } else {


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            PrintBean printBean = new PrintBean();
                            printBean.setBytes(bytesData);
                            blockList.add(printBean);

                        } else {
                            if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {
                                lastResult = getPrinterCore().bulkWrite(bytesData, bytesData.length);
                            } else {

                                PrintUtils.getInstance().printSPISelfBytePrint(bytesData);
                            }


                        }

                    }

                } else if (IminPrintUtils.PrintConnectType.SERIAL.getValue() == connectType && SerialControl.getInstance() != null && SerialControl.getInstance().isOpen() && SerialHelper.statusReady) {
                    SerialControl.getInstance().sendBytes(bytesData);
                } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType && bluetoothWriter != null) {
                    bluetoothWriter.sendBytes(bytesData);
                }

            }

        }

        // This batch stage runs only when pieces were collected, which only the USB path on API
        // level 26 or later does.
        if (blockList.size() > 0 && (IminPrintUtils.PrintConnectType.USB.getValue() == connectType || IminPrintUtils.PrintConnectType.SPI.getValue() == connectType)) {
            LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()=== 4444444 " + blockList.size());
            for (int i = 0; i < blockList.size(); i++) {
                // Before the next block is added, the buffer is written once there are more than 3
                // blocks in all and it holds over 3072 bytes. With ten 2000-byte blocks the buffer
                // reaches 4000 after two blocks, is written before the third is added, and this
                // repeats, giving five writes of 4000 bytes including the final one after the
                // loop.
                if (blockList.size() > 3 && mergedBytes.length > 1024 * 3) {

                    if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {
                        lastResult = getPrinterCore().bulkWrite(mergedBytes, mergedBytes.length);
                    } else {
                        PrintUtils.getInstance().printSPISelfBytePrint(mergedBytes);

                    }
                    mergedBytes = new byte[]{};

                }
                mergedBytes = BytesUtil.byteMerger(mergedBytes, blockList.get(i).getBytes());

            }
            LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()=== 4444444  connectType== " + connectType + "  " + mergedBytes.length);
            if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {
                lastResult = getPrinterCore().bulkWrite(mergedBytes, mergedBytes.length);
            } else {
                PrintUtils.getInstance().printSPISelfBytePrint(mergedBytes);

            }


        }

        LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()=== 6666666  connectType== ");
        return lastResult;
    }

    /**
     * Prints each bitmap without the alignment bytes.
     */
    public void printBitmapList(List<Bitmap> bitmaps) {
        printBitmapsDirect(bitmaps);
    }

    /**
     * Width 0 means textWidth. The generated bitmap is converted to black and white, a null result
     * is returned as null, and nothing is sent to the printer here.
     */
    public Bitmap printBarcode39(String content, int width, int height) {

        if (width == 0) {
            width = textWidth;
        }

        LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()=== 77373r6r6r6  connectType==     " + width + "   " + height);
        Bitmap bitmap = Utils.createBarCode39Bitmap(content, width, height);
        if (bitmap != null) {
            bitmap = BmpUtils.getBlackWhiteBitmap(bitmap);
        }

        return bitmap;

    }

    /**
     * Widths below 0 or above 576 fall back to textWidth; unlike printBarcode39, a width of 0 is
     * passed on unchanged.
     */
    public Bitmap printBarcode39Sized(String content, int width, int height, int mode) {
        if (width < 0 || width > 576) {
            width = textWidth;
        }

        LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()=== 77373r6r6r6  connectType==     " + width + "   " + height);
        Bitmap bitmap = Utils.createBarCode39Bitmap(content, width, height);
        if (bitmap != null) {
            LogUtils.e(TAG, "接收到要打印的文字 bitmaps.size()=== 77373r6r6r6  connectType==     " + width + "   " + height);
            bitmap = BmpUtils.getBlackWhiteBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * formatIndex selects an entry of BarcodeEncoder.barCodeFormat; width 0 means textWidth, and
     * the result is converted to black and white.
     */
    public Bitmap printBarcodeFormat(String content, int width, int height, int mode, int formatIndex) {
        if (width == 0) {
            width = textWidth;
        }
        Bitmap bitmap = Utils.createBarCodeToBitmap(content, width, height, BarcodeEncoder.barCodeFormat.get(formatIndex));
        if (bitmap != null) {
            bitmap = BmpUtils.getBlackWhiteBitmap(bitmap);
        }
        return bitmap;
    }


    /**
     * Same as printBarcodeFormat without the mode argument.
     */
    public Bitmap printBarcodeByIndex(String content, int width, int height, int formatIndex) {
        if (width == 0) {
            width = textWidth;
        }
        Bitmap bitmap = Utils.createBarCodeToBitmap(content, width, height, BarcodeEncoder.barCodeFormat.get(formatIndex));
        if (bitmap != null) {
            bitmap = BmpUtils.getBlackWhiteBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * True only when the system property reads exactly "1".
     */
    public boolean isPrintPowerOn() {
        return Utils.getSystemProperties("persist.sys.imin.printPower").equals("1");
    }

    /**
     * Returns unless connectType is SPI, so the command always leaves through the SPI branch of
     * the dispatch below.
     */
    public void sendPaperCommand() {
        if (IminPrintUtils.PrintConnectType.SPI.getValue() != connectType) {
            return;
        }
        byte[] command = new byte[]{29, 0, 0x21};
        if (IminPrintUtils.PrintConnectType.USB.getValue() == connectType) {
            Utils.addPrintList(command);
        } else if (IminPrintUtils.PrintConnectType.SERIAL.getValue() == connectType && SerialControl.getInstance() != null && SerialControl.getInstance().isOpen() && SerialHelper.statusReady) {
            SerialControl.getInstance().sendBytes(command);
        } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType && bluetoothWriter != null) {

            bluetoothWriter.sendBytes(command);
        } else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
            PrintUtils.getInstance().printSPISelfByte(command);
        }
    }


    /**
     * Sends the three-byte query on serial, Bluetooth or SPI and nothing on USB. It does not wait
     * for or read a reply; it returns the status code stored when it returns, that is, whatever
     * setStatusCode last wrote.
     */
    public int checkPrintResult(Callback callback) {

        byte[] command = new byte[]{0x1d, 0x72, 1};
        LogUtils.d(TAG, "checkPrintResult connectType= " + connectType);

        if (IminPrintUtils.PrintConnectType.USB.getValue() != connectType) {
            if (IminPrintUtils.PrintConnectType.SERIAL.getValue() == connectType && SerialControl.getInstance() != null && SerialControl.getInstance().isOpen() && SerialHelper.statusReady) {
                SerialControl.getInstance().sendBytes(command);
            } else if (IminPrintUtils.PrintConnectType.BLUETOOTH.getValue() == connectType && bluetoothWriter != null) {

                bluetoothWriter.sendBytes(command);
            } else if (IminPrintUtils.PrintConnectType.SPI.getValue() == connectType) {
                PrintUtils.getInstance().printSPISelfBytePrint(command);
            }
        }

        return getStatusCode();
    }








    /**
     * Holds the single instance in a static final field, created when the JVM first initializes
     * this nested class, using the context Utils supplies.
     */
    public static class InstanceHolder {
        public static final TextRenderer instance = new TextRenderer(Utils.getInstance().getContext());

        public static TextRenderer obtain() {
            return instance;
        }
    }

    /**
     * Restores the default style values, then chooses the paper width from the model field, so
     * model must already be set; startPrinter assigns it first. The defaults are re-applied
     * through the setters so the shared paint matches: size 28, no bold, no underline, and line
     * spacing (0 + 100) / 100 = 1.0.
     */
    public void resetSettings() {
        LogUtils.d(TAG, "");
        textSize = 28;
        baseTextSize=28;

        underline = false;
        bold = false;
        lineSpacing = 0;
        fontSizeMode = 0;
        styleMode =0;

        spacingOffset =0;
        spacingMultiplier = 1;
        LogUtils.e("Build.MODEL", " Build.MODEL==   " + (Build.MODEL));
        // Uses the same model checks as detectModelWidth: matching models get 384 for both widths,
        // all others 576.
        if (model.contains("") || model.equals("") || Utils.getModel().equals("") || model.contains("Swift") || model.contains("")) {

            textWidth = 384;
            bitmapWidth = 384;

        } else {
            textWidth = 576;
            bitmapWidth = 576;
        }




        typeface = Typeface.DEFAULT;
        fontStyle = Typeface.NORMAL;

        alignment = Layout.Alignment.ALIGN_NORMAL;
        alignments.clear();

        lineSpacing = (spacingOffset + 100) / 100f;
        setTextSize(baseTextSize);
        setBold(bold);
        setUnderline(underline);
        setLineSpacing(lineSpacing);


    }

    public int getDefaultMode() {
        return 1;
    }

    /**
     * Each of these info getters fetches through getPrinterCore, which refreshes the static
     * reference first.
     */
    public String getVersionInfo() {
        return getPrinterCore().getVersionInfo();
    }

    public String getPrinterInfo() {
        return getPrinterCore().getPrinterInfo();
    }

    public String getHardwareInfo() {
        return getPrinterCore().getHardwareInfo();
    }


}
