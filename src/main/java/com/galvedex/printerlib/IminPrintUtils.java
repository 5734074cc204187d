/*
 * Builds printer commands and jobs from API calls and queues them as PrintBean objects for
 * TextRenderer and its worker threads to consume. Most print and setting methods wrap either raw
 * command bytes or a typed request (text, bitmap, barcode, query) in a bean and pass it to
 * addPrintListData. That method puts the bean in the normal queue, or, while a transaction is
 * open, in a list keyed by the current transId. initPrinter must run with a connection type before
 * output is expected; switching to a different type discards all queued and buffered work. The
 * enter, commit and exit buffer methods set static flags and record transaction ids with their
 * callbacks, and they do nothing on Bluetooth connections.
 */
package com.galvedex.printerlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.galvedex.print.convert.ByteConverter;
import com.galvedex.print.core.PrinterCore;
import com.galvedex.print.io.PrinterThread;
import com.galvedex.print.io.TextRenderer;
import com.galvedex.print.job.PrintBean;
import com.galvedex.print.job.PrintItem;
import com.galvedex.printerlib.interfaces.PrintResultCallback;
import com.galvedex.printerlib.interfaces.PrinterResultCallback;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * getInstance keeps one shared instance, but the constructor is public and nearly all state is
 * static. Any instance built directly therefore also resets and reuses the same queues, flags and
 * context.
 */
public class IminPrintUtils {
    public static final String TAG = "IminPrintUtils";
    /**
     * Starts at 0 each time the class loads, so a value set through setIsOpenLog lasts only for
     * the life of the process.
     */
    public static int isOpenLog = 0; //关闭打印机日志，重新打开应用后，日志自动关闭

    /**
     * Also passes the same value to TextRenderer.setResultCode, so this class and the renderer
     * hold one setting.
     */
    public static void setIsOpenLog(int openLog) {
        isOpenLog = openLog;
        TextRenderer.setResultCode(openLog);
    }

    public enum PrintConnectType {
        USB(0),SERIAL(1),BLUETOOTH(2),SPI(3);

        /**
         * The type of that value; any other input yields SPI.
         */
        public static PrintConnectType intToEnum(int i) {
            switch (i) {
                case 0:
                    return USB;
                case 1:
                    return SERIAL;
                case 2:
                    return BLUETOOTH;
                case 3:
                    return SPI;
            }
            return SPI;
        }

        public int value;

        private PrintConnectType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Holds the int value of the last type passed to an initPrinter overload, and is -1 until
     * then. The transaction methods compare it with the Bluetooth value and return early on a
     * match.
     */
    public static int connectType = -1;// 0 usb  1 SERIAL 2 蓝牙
    public static Context mContext;
    /**
     * Normal, non-transaction queue. addPrintListData offers beans here while transPrint is false,
     * and both initSetting and initPrinter clear it.
     */
    public volatile static Queue<PrintBean> printQueueListNor = new LinkedList<>();
    public static boolean flag = true;
    /**
     * Starts at -1. initPrinter queues its type-1 bean only once this holds some other value, and
     * the getters return it without querying the device.
     */
    public static int printerStatus = -1;
    /**
     * Scratch reference shared by every caller of addPrintListData; after a buffered add it points
     * at the list for the transId that was current.
     */
    public static List<PrintBean> beanList;
    public static boolean isInitSpi = false;

    /**
     * Cache read by getPrinterSerialNumber; once it holds more than 8 characters, the printer is
     * no longer queried.
     */
    public static String serialNumber = "";

    public synchronized static void setPrinterStatus(int printerStatus) {
        IminPrintUtils.printerStatus = printerStatus;
    }

    public static IminPrintUtils iminPrintUtils;

    public static IminPrintUtils getInstance(Context context) {
        // Creation happens under a lock on the class, so concurrent first calls build a single
        // instance. The application context is stored in Utils, and that stored context is what
        // the constructor receives. After disConnectDevices clears the field, the next call builds
        // a fresh instance, which reruns initParams and restarts the renderer.
        synchronized (IminPrintUtils.class) {
            if (iminPrintUtils == null) {
                Utils.getInstance().setContext(context.getApplicationContext());
                iminPrintUtils = new IminPrintUtils(Utils.getInstance().getContext());
            }
        }
        return iminPrintUtils;
    }

    public IminPrintUtils(Context context) {
        // Field initializers run before this body, so initParams replaces the dual-QR defaults
        // declared below; the left margins 10 and 100 become 32 and -64.
        mContext = context;
        isInitSpi = false;
        this.sModel = Utils.getModel();
        initParams();
        TextRenderer.getInstance().startPrinter();

        // The type-2 bean is queued after the renderer starts. If transPrint is already set, it
        // lands in the transaction map instead of the normal queue.
        PrintBean printBean = new PrintBean();
        printBean.setType(2);
        addPrintListData(printBean);
    }

    //事务打印维护的数据结构
    public volatile static Map<String, List<PrintBean>> transPrintMap = new LinkedHashMap<>();
    /**
     * printStartTrans fills this list and callbackList together, and clearTransPrintBuffer clears
     * them together, so index i of one matches index i of the other. A null callback still takes a
     * slot.
     */
    public volatile static List<String> transIdList = new ArrayList<>();
    public volatile static List<PrintResultCallback> callbackList = new ArrayList<>();
    /**
     * Starts at 1 when the class loads, but clearTransPrintBuffer resets it to 0. Each
     * printStartTrans increments it, so beans added afterwards are grouped under a new key.
     */
    public volatile static int transId = 1;


    /**
     * 事务打印状态标识
     */
    public volatile static boolean transPrint = false;
    /**
     * transPrint decides where addPrintListData puts beans. Of these three flags, this class reads
     * only commitTransPrint (in initPrinter); the enter, commit and exit methods write them, and
     * initSetting clears all four.
     */
    public volatile static boolean commitTransPrint = false;
    public volatile static boolean exitTransPrint = false;
    public volatile static boolean exitTransPrintGetByte = false;

    /**
     * 初始化打印机参数
     */
    private void initSetting() {
        transPrint = false;
        commitTransPrint = false;
        exitTransPrint = false;
        exitTransPrintGetByte = false;

        // Also resets transId to 0 and empties PrinterThread's transaction bytes and printing
        // flag, so the next transaction starts from an empty buffer.
        clearTransPrintBuffer();

        // Beans still waiting in the normal queue and in the renderer's command, status and ready
        // queues are discarded rather than sent.
        printQueueListNor.clear();// 普通队列
        TextRenderer.commandQueue.clear();
        TextRenderer.statusQueue.clear();
        TextRenderer.readyQueue.clear();
    }

    /**
     * usb切纸
     */
    public static byte[] cutPaper() {
        // Builds a new four-byte array on each call and queues nothing; partialCutPaper queues
        // these same bytes.
        return new byte[]{29, 86, 66, 0};
    }

    /**
     * 把二维码数据内容记录到打印机的存储空间
     */
    private void storeQrCodeDataInStorage(String qrCodeData) {
        try {
            // Empty or null data returns before anything is queued, so printQrCode then queues
            // only its print command.
            if (TextUtils.isEmpty(qrCodeData)) {
                return;
            }
            LogUtils.d(TAG, "storeQrCodeDataInStorage ==> ");
            byte[] bytes = qrCodeData.getBytes("GBK");
            // The length counts the data plus the three bytes that follow the two length bytes
            // (0x31, 0x50, 0x30). For example, "ABC" in GBK is 3 bytes, giving dataLen 6, cl 6, ch
            // 0 and an 11-byte array.
            int dataLen = bytes.length + 3;
            int cl = dataLen & 0x00FF;
            int ch = (dataLen >> 8) & 0x00FF;

            // dataLen + 5 equals the data length plus 8, which is the eight header bytes written
            // below followed by the encoded data from index 8.
            byte[] data = new byte[dataLen + 5];
            data[0] = 0x1D;
            data[1] = 0x28;
            data[2] = 0x6B;
            data[3] = (byte) cl;
            data[4] = (byte) ch;
            data[5] = 0x31;
            data[6] = 0x50;
            data[7] = 0x30;
            System.arraycopy(bytes, 0, data, 8, bytes.length);
            LogUtils.d(TAG, "usbPrinter  QrCodeData ==> " + Arrays.toString(data));
            PrintBean printBean = new PrintBean();
            printBean.setType(3);
            printBean.setBytes(data);
            addPrintListData(printBean);

        } catch (Exception e) {
            // An encoding failure is only printed, so no storage bean is queued; printQrCode still
            // queues its print command afterwards.
            e.printStackTrace();
        }
    }


    public static byte[] intToByte(int... bs) {

        // Keeps only the low 8 bits of each int, so 300 becomes 44 and -64 becomes 0xC0. An empty
        // argument list gives an empty array.
        byte[] result = new byte[bs.length];
        for (int i = 0; i < bs.length; i++) {
            result[i] = (byte) bs[i];
        }
        return result;
    }

    /**
     * QR Code error correction level
     */
    private int correctErrorLevel(int level) {
        // Maps levels 1, 2 and 3 to 49, 50 and 51, and maps 0 or any other value to 48. The result
        // therefore always lies in the 48-51 range that setQrCodeErrorCorrectionLev accepts.
        int code = 0;
        if (1 == level) {
            code = 49;
        } else if (2 == level) {
            code = 50;
        } else if (3 == level) {
            code = 51;
        } else {
            code = 48;
        }
        return code;
    }


    /**
     * 开始打印: 打印开始标记
     */
    public static byte[] startPrintTicket() {
        // Like cutPaper, this returns a new array on each call and queues nothing.
        return new byte[]{
                0x1D, 0x00, 0x21,
        };
    }

    /**
     * 清空事务打印信息
     */
    private void clearTransPrintBuffer() {
        LogUtils.d(TAG, "clearTransPrintBuffer: commit= ");
        // The map, the id list and the callback list are cleared together, which keeps the two
        // lists index-aligned.
        transPrintMap.clear();
        transIdList.clear();
        callbackList.clear();
        // After a clean, the first batch is keyed "0" rather than "1".
        transId = 0;    //初始化transId = 0
        PrinterThread.isPrinting = false;
        PrinterThread.transBytes = new byte[0];// 清除事务打印数据
    }

    /**
     * 事务打印，开始事务：
     * 1.将回调添加至集合中
     * 2.记录当前transId
     * 3.累加transId
     */
    public static void printStartTrans(PrintResultCallback callback) {
        LogUtils.d(TAG, "printStartTrans = ");
        // The recorded id is the one whose beans were being collected, read before the increment.
        // For example, with transId 0, "0" and the callback are stored and transId becomes 1, so
        // later beans go under key "1".
        callbackList.add(callback);
        transIdList.add(String.valueOf(transId));
        transId++;
    }

    public synchronized int getPrinterStatus() {
        // Returns the value last written by setPrinterStatus; nothing is read from the device
        // here.
        return printerStatus;
    }


    /**
     * Set once in the constructor from Utils.getModel(); getModel falls back to a fresh
     * Utils.getModel() when this is empty.
     */
    public String sModel = "";
    public List<PrintItem> textBean = new ArrayList<>();
    public boolean initIminPrinter = true;
    /**
     * These dual-QR settings are read only by printDoubleQR and printDoubleQRSelf, and initParams
     * overwrites these initial values during construction.
     */
    public int tQRSize = 4;
    public int tQR1MaginLeft = 10;
    public int tQR2MaginLeft = 100;
    public int tQR1Level = 0;
    public int tQR2Level = 0;
    public int tQR1Version = 0;
    public int tQR2Version = 6;

    /**
     * 添加参数
     */
    public void addPrintListData(PrintBean printBean) {
        // In transaction mode the bean is appended to the list for the current transId, and the
        // list is created on first use. For example, three adds while transId is 2 leave key "2"
        // mapped to three beans in call order.
        if (transPrint) {
            // 根据transId在map中取出List列表，添加数据
            LogUtils.d(TAG, "printTrans() ==  事务打印添加数据==> " + transId);
            if (transPrintMap.get(String.valueOf(transId)) != null) {
                beanList = transPrintMap.get(String.valueOf(transId));
            } else {
                beanList = new ArrayList<>();
            }
            beanList.add(printBean);
            // Putting an existing list back changes nothing, but this step is what stores a list
            // that was just created.
            transPrintMap.put(String.valueOf(transId), beanList);
        } else {
            // Outside transaction mode the bean joins the normal queue in call order.
            printQueueListNor.offer(printBean);
        }
    }

    /**
     * 打印器初始化工作
     *
     * @param printConnectType 参数设置：USB(0),SERIAL(1),BLUETOOTH(2),SPI(3)
     */
    public void initPrinter(PrintConnectType printConnectType) {
        Log.i(TAG, " SDK initPrinter:" + printConnectType + " ，当前打印机状态==》    " + getPrinterStatus());
        int connectType = printConnectType.getValue();
        // Stores the new type before comparing it with the renderer's type, so the transaction
        // methods see it even if the renderer init fails.
        IminPrintUtils.connectType = connectType;
        // Only a change of connection type discards the queues and transaction state;
        // re-initialising with the same type keeps pending work.
        if (TextRenderer.connectType != connectType) {
            initSetting();
        }

        TextRenderer.getInstance().initPrinter(printConnectType);

        // Once a status other than -1 is cached and no commit is pending, older normal-queue beans
        // are dropped and a type-1 bean carrying the connection type is queued. In transaction
        // mode that bean goes to the map, although the normal queue is still cleared.
        if (getPrinterStatus() != -1 && !commitTransPrint) {
            printQueueListNor.clear();
            PrintBean printBean = new PrintBean();
            printBean.setType(1);
            printBean.setConnectType(printConnectType);
            addPrintListData(printBean);
        }
        // A type-2 bean is queued in every case, so each call queues one or two beans.
        PrintBean printBean = new PrintBean();
        printBean.setType(2);
        addPrintListData(printBean);
    }

    /**
     * 蓝牙打印初始化
     *
     * @param bluetoothDevice 蓝牙设备
     */
    public void initPrinter(PrintConnectType printerType, BluetoothDevice bluetoothDevice) {
        // Any type other than Bluetooth makes this overload do nothing. Unlike the one-argument
        // initPrinter, it queues no beans and leaves the queues alone unless the type changes.
        if (printerType == PrintConnectType.BLUETOOTH) {
            connectType = printerType.getValue();
            Log.i(TAG, " SDK initPrinter BLUETOOTH:" + printerType +
                    "  connectType==>" + connectType + "   IminPrintUtilsTh.connectType==>  " + TextRenderer.connectType);
            if (TextRenderer.connectType != connectType) {
                initSetting();
            }
            TextRenderer.getInstance().initBluetoothPrinter(PrintConnectType.BLUETOOTH, bluetoothDevice);
        }

    }

    /**
     * 初始化设备的基本状态
     */
    public void resetDevice() {
        Log.i(TAG, " SDK resetDevice:");
        // Clears queues and transaction state only; the connection, the renderer threads and the
        // instance are kept.
        initSetting();
    }

    /**
     * 打印机反初始化
     */
    public void disConnectDevices() {
        Log.i(TAG, " SDK disConnectDevices:");
        // Pending work is cleared before the renderer threads stop. The connection type and state
        // are then both marked -1, and the singleton is dropped so that getInstance rebuilds it.
        initSetting();
        TextRenderer.getInstance().stopThreads();
        TextRenderer.connectType = -1;
        IminPrintUtils.iminPrintUtils = null;
        TextRenderer.setConnectState(-1);   //	<<断开连接
    }

    /**
     * 发送标准ESC/POS功能的指令
     *
     * @param bs 整型数据
     */
    public void sendCommonCmd(int[] bs) {
        // Null or empty input queues nothing; each int is cut to its low byte by intToByte.
        if (bs == null || bs.length == 0) {
            return;
        }
        LogUtils.d(TAG, "sendCommonCmd= " + connectType);
        byte[] data = intToByte(bs);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);

    }


    /**
     * 获取当前打印机状态信息
     *
     * @param printerType USB、BLUETOOTH、SPI
     * @return 打印机的状态信息，USB、SPI 以外返回 -1
     */
    public int getPrinterStatus(PrintConnectType printerType) {
        // Serial and Bluetooth fall through to -1 even when a status is cached.
        switch (printerType) {
            case USB:
            case SPI: {
                return getPrinterStatus();
            }
            default:
                break;
        }
        return -1;
    }

    public void getPrinterStatus(PrintConnectType printerType, Callback callback) {
        // Only SPI with a non-null callback gets an answer, delivered synchronously on the
        // caller's thread; for other types the callback is never called.
        if (printerType == PrintConnectType.SPI && callback != null) {
            callback.callback(getPrinterStatus());
        }
    }

    public String getModel() {
        String model = this.sModel;
        // A non-empty cached model wins; null or empty falls back to Utils.getModel() on every
        // call.
        if (model != null && model.length() > 0) {
            return this.sModel;
        }
        return Utils.getModel();
    }

    public boolean isInitIminPrinter() {
        return initIminPrinter;
    }

    public IminPrintUtils setInitIminPrinter(boolean initIminPrinter) {
        // The flag is also pushed to the renderer's enabled state, and this instance is returned
        // so calls can be chained.
        this.initIminPrinter = initIminPrinter;
        TextRenderer.getInstance().setEnabled(initIminPrinter);
        return this;
    }


    /**
     * 打印并换行
     */
    public void printAndLineFeed() {
        LogUtils.d(TAG, "printAndLineFeed= ");
        byte[] data = intToByte(0x0A);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 打印纸，向前走纸n（n=1~255）点并换行
     *
     * @param count 走纸点数
     */
    public void printAndFeedPaper(int count) {
        LogUtils.d(TAG, "printAndFeedPaper printAndFeedPaper= " + count);
        // Values outside 0-255 become 100, so 300 and -1 both feed 100. A value of 0 is passed
        // through unchanged.
        if (count < 0 || count > 255) {
            count = 100;
        }
        byte[] data = intToByte(0x1B, 0x4A, count);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 全切
     */
    public void fullCut() {
        LogUtils.d(TAG, "printAndLineFeed= ");
        byte[] data = intToByte(0x1D, 0X56, 0x00);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 半切
     */
    public void partialCut() {
        LogUtils.d(TAG, "printAndLineFeed= ");
        // Differs from fullCut only in its last byte.
        byte[] data = intToByte(0x1D, 0X56, 0x01);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    public void partialCutPaper() {
        LogUtils.d(TAG, "partialCutPaper= ");
        // Queues the same four bytes that cutPaper returns.
        byte[] data = intToByte(0X1D, 0X56, 66, 0);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);

    }

    /**
     * 打印整型16进制数据功能
     *
     * @param bs int类型指令
     */
    public void sendRAWData(int[] bs) {
        if (bs == null || bs.length == 0) {
            return;
        }
        LogUtils.d(TAG, "sendRAWData= ");
        byte[] data = intToByte(bs);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 打印16进制数据
     */
    public void sendRAWData(String str) {
        LogUtils.d(TAG, "sendRAWData= ");
        // Parses the string with ByteConverter.toBytes and queues whatever array it returns.
        byte[] data = ByteConverter.toBytes(str);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 打印二进制数据
     *
     * @param data 二进制数据
     */
    public void sendRAWData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        LogUtils.d(TAG, "sendRAWData= ");
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 打印文本
     */
    public void printText(String text, int type) {
        // Skips null, empty and the literal string "null". The type argument travels in the bean's
        // lineSpacing field.
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) {
            return;
        }

        LogUtils.d(TAG, "printText= " + text);
        PrintBean printBean = new PrintBean();
        printBean.setType(16);
        printBean.setText(text);
        printBean.setLineSpacing(type);
        addPrintListData(printBean);
    }

    /**
     * 打印反白文本信息
     *
     * @param text 打印文字
     */
    public void printAntiWhiteText(String text, int type) {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) {
            return;
        }
        LogUtils.d(TAG, "printAntiWhiteText= " + text);
        printAntiWhiteText(text);
    }

    public void printText(String text) {
        // Same bean as printText(text, type), with 0 in the lineSpacing field.
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) {
            return;
        }
        Log.e(TAG, "printText   printText  " + text);
        PrintBean printBean = new PrintBean();
        printBean.setType(16);
        printBean.setText(text);
        printBean.setLineSpacing(0);
        addPrintListData(printBean);
    }

    public void printAntiWhiteTextToRAW(String[] text) {
        Log.e(TAG, "printAntiWhiteTextToRAW ooooo 1111  ");
        // Null or empty arrays queue nothing; the individual strings are not checked.
        if (text != null && text.length > 0) {
            PrintBean printBean = new PrintBean();
            printBean.setType(18);
            printBean.setColTexts(text);
            addPrintListData(printBean);
        }
    }

    /**
     * 打印反白文本信息
     *
     * @param text 打印文字
     */
    public void printAntiWhiteText(String text) {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) {
            return;
        }
        Log.e(TAG, "接收到要打印的文字 printAntiWhiteText  " + text);
        // The type-17 bean is flagged anti-white and carries 1 in the lineSpacing field.
        PrintBean printBean = new PrintBean();
        printBean.setType(17);
        printBean.setText(text);
        printBean.setAntiWhite(true);
        printBean.setLineSpacing(1);
        addPrintListData(printBean);
    }

    /**
     * 设置打印机设备的对齐方式
     *
     * @param mode 0 左对齐，1 居中，2 右对齐
     */
    public void setCodeAlignment(int mode) {
        Log.e(TAG, "setCodeAlignment  " + mode);
        // Out-of-range modes fall back to 0. Code and image methods call this before and after
        // their bean, and the closing call with 0 leaves later content left-aligned.
        if (mode < 0 || mode > 2) {
            mode = 0;
        }
        byte[] data = intToByte(0x1B, 0x61, mode);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    public void setAlignment(int mode) {

        LogUtils.d(TAG, "setAlignment   " + mode);
        PrintBean printBean = new PrintBean();
        // Unlike setCodeAlignment, which clamps the mode and queues raw bytes, this queues a
        // type-4 bean with the mode unchecked.
        printBean.setType(4);
        printBean.setAlignmentMode(mode);
        addPrintListData(printBean);
    }

    public void setUnderline(boolean haveUnderLine) {

        LogUtils.d(TAG, "setUnderline   " + haveUnderLine);
        PrintBean printBean = new PrintBean();
        printBean.setType(10);
        // The underline flag is carried in the bean's cutPaper field.
        printBean.setCutPaper(haveUnderLine);
        addPrintListData(printBean);
    }

    public void sethaveBold(boolean haveBold) {

        LogUtils.d(TAG, "sethaveBold   " + haveBold);
        PrintBean printBean = new PrintBean();
        printBean.setType(9);
        // The bold flag is carried in the bean's cutPaper field.
        printBean.setCutPaper(haveBold);
        addPrintListData(printBean);
    }

    public void setHaveLineHeight(float lineHeight) {
        // Zero and negative values become 1, and the value travels in the fontScale field.
        if (lineHeight == 0 || lineHeight < 0) {
            lineHeight = 1;
        }
        LogUtils.d(TAG, "setHaveLineHeight:" + lineHeight);
        PrintBean printBean = new PrintBean();
        printBean.setType(11);
        printBean.setFontScale(lineHeight);
        addPrintListData(printBean);
    }

    public void setTextSize(int textSize) {
        LogUtils.d(TAG, "setTextSize:" + textSize);
        PrintBean printBean = new PrintBean();
        printBean.setType(5);
        // The size travels in the lineSpacing field without a range check.
        printBean.setLineSpacing(textSize);
        addPrintListData(printBean);
    }

    public void setTextTypeface(Typeface typeface) {
        LogUtils.d(TAG, "setTextTypeface:");
        // A null typeface is replaced by Typeface.DEFAULT, so the bean never carries null.
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        PrintBean printBean = new PrintBean();
        printBean.setType(6);
        printBean.setTypeface(typeface);
        addPrintListData(printBean);
    }

    public void setTextStyle(int textStyle) {
        LogUtils.d(TAG, "setTextStyle:");
        PrintBean printBean = new PrintBean();
        printBean.setType(7);
        // The style value travels in the lineSpacing field unchecked.
        printBean.setLineSpacing(textStyle);
        addPrintListData(printBean);
    }

    public void setTextLineSpacing(float spacingMult) {
        LogUtils.d(TAG, "setTextLineSpacing:");
        // Zero and negative multipliers become 1, and the value travels in the fontScale field.
        if (spacingMult == 0 || spacingMult < 0) {
            spacingMult = 1;
        }
        PrintBean printBean = new PrintBean();
        printBean.setType(8);
        printBean.setFontScale(spacingMult);
        addPrintListData(printBean);
    }

    public void setTextWidth(int width) {
        LogUtils.d(TAG, "setTextWidth:");
        PrintBean printBean = new PrintBean();
        printBean.setType(12);
        // The width travels in the lineSpacing field unchecked.
        printBean.setLineSpacing(width);
        addPrintListData(printBean);
    }

    public void setBitmapWidth(int width) {
        LogUtils.d(TAG, "setBitmapWidth:");
        PrintBean printBean = new PrintBean();
        printBean.setType(13);
        // The bitmap width travels in the lineSpacing field unchecked.
        printBean.setLineSpacing(width);
        addPrintListData(printBean);
    }


    /**
     * 设置打印区域
     */
    public void setPageFormat(int pageFormat) {
        LogUtils.d(TAG, "setPageFormat==   " + pageFormat);
        PrintBean printBean = new PrintBean();
        printBean.setType(14);
        // The format value travels in the lineSpacing field unchecked.
        printBean.setLineSpacing(pageFormat);
        addPrintListData(printBean);
    }


    public void printColumnsText(String[] colsTextArr, int[] colsWidthArr,
                                 int[] colsAlign, int[] size) {
        // All four arrays must share one length, otherwise the call only logs and returns. For
        // example, three texts with two widths are rejected. A null array throws
        // NullPointerException here.
        if (colsTextArr.length != colsAlign.length
                || colsAlign.length != colsWidthArr.length
                || colsWidthArr.length != size.length) {
            Log.i(TAG, "incorrect parameter length");
            return;
        }
        LogUtils.d(TAG, "printColumnsText==   ");
        PrintBean printBean = new PrintBean();
        printBean.setType(15);
        printBean.setColTexts(colsTextArr);
        printBean.setColWidths(colsWidthArr);
        printBean.setColAligns(colsAlign);
        printBean.setSize(size);
        printBean.setAntiWhite(false);
        addPrintListData(printBean);
    }

    /**
     * 打印图片
     *
     * @param bitmap  图片
     * @param orientation 0 左对齐，1 居中，2 右对齐
     */
    public void printSingleBitmap(Bitmap bitmap, int orientation) {
        // The orientation is clamped before the null check, but a null bitmap returns before any
        // alignment bytes are queued.
        if (orientation < 0 || orientation > 2) {
            orientation = 0;
        }
        if (bitmap == null) {
            return;
        }
        LogUtils.d(TAG, "printSingleBitmap==   ");
        // On success, three entries go in order: the alignment bytes, the type-23 bean, and a
        // reset to left alignment.
        setCodeAlignment(orientation);
        PrintBean printBean = new PrintBean();
        printBean.setType(23);
        printBean.setAlignmentMode(orientation);
        printBean.setBitmap(bitmap);
        addPrintListData(printBean);
        setCodeAlignment(0);
    }


    /**
     * 打印多张图片
     *
     * @param orientation 0 左对齐，1 居中，2 右对齐
     */
    public void printMultiBitmap(List<Bitmap> bitmap, int orientation) {
        if (orientation < 0 || orientation > 2) {
            orientation = 0;
        }
        // An empty list is rejected just like null, and the same alignment, bean and reset
        // sequence follows.
        if (bitmap == null || bitmap.size() == 0) {
            return;
        }
        LogUtils.d(TAG, "printMultiBitmap==   ");
        setCodeAlignment(orientation);
        PrintBean printBean = new PrintBean();
        printBean.setType(24);
        printBean.setAlignmentMode(orientation);
        printBean.setBitmaps(bitmap);
        addPrintListData(printBean);
        setCodeAlignment(0);
    }

    /**
     * 打印图片
     *
     * @param bitmap 图片
     */
    public void printSingleBitmap(Bitmap bitmap) {
        LogUtils.d(TAG, "printSingleBitmap==   ");
        // No null check or alignment is applied; the bean is queued with whatever bitmap is
        // passed.
        PrintBean printBean = new PrintBean();
        printBean.setType(21);
        printBean.setBitmap(bitmap);
        addPrintListData(printBean);
    }

    public void printSingleBitmapBlackWhite(Bitmap bitmap) {
        LogUtils.d(TAG, "printSingleBitmapBlackWhite==   ");
        PrintBean printBean = new PrintBean();
        printBean.setType(254);
        printBean.setBitmap(bitmap);
        addPrintListData(printBean);
    }

    /**
     * 设置打印纸左测边界
     *
     * @param offset 距离，设置打印区域左边界与纸张左边沿的距离
     */
    public void setLeftPrintMargin(int offset) {
        // The mask keeps nL in 0-255, while nH becomes 0 for negative offsets or offsets above
        // 65535. For example, 300 gives nL 44 and nH 1.
        int nL = offset & 0X00FF;
        int nH = offset >> 8;
        if (nH < 0 || nH > 255) {
            nH = 0;
        }
        if (nL < 0 || nL > 255) {
            nL = 0;
        }
        byte[] data = intToByte(29, 76, nL, nH);
        LogUtils.d(TAG, "setLeftPrintMargin 3      " + Arrays.toString(data));
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 打印 BMP 图片
     */
    public void printBMPBitmap(Bitmap bitmap) {
        LogUtils.d(TAG, "printBMPBitmap==   ");
        PrintBean printBean = new PrintBean();
        printBean.setType(26);
        printBean.setBitmap(bitmap);
        addPrintListData(printBean);
    }

    /**
     * 打印单张图片
     *
     * @param bitmap ：打印的图片
     */
    public void printSingleBitmapNoCache(Bitmap bitmap) {
        LogUtils.d(TAG, "printSingleBitmapNoCache==   ");
        PrintBean printBean = new PrintBean();
        printBean.setType(27);
        printBean.setBitmap(bitmap);
        addPrintListData(printBean);
    }

    public void printSingleBitmapToWebJs(Bitmap bitmap) {
        LogUtils.d(TAG, "printSingleBitmapToWebJs==   ");
        PrintBean printBean = new PrintBean();
        printBean.setType(33);
        printBean.setBitmap(bitmap);
        addPrintListData(printBean);
    }

    /**
     * 打印单张图片
     *
     * @param orientation 0 左对齐，1 居中，2 右对齐
     */
    public void printSingleBitmapNoCache(Bitmap bitmap, int orientation) {
        // Follows the same order as printSingleBitmap(bitmap, orientation): clamp, null check,
        // alignment, type-28 bean, reset.
        if (orientation < 0 || orientation > 2) {
            orientation = 0;
        }
        if (bitmap == null) {
            return;
        }
        LogUtils.d(TAG, "printSingleBitmapNoCache==   ");
        setCodeAlignment(orientation);
        PrintBean printBean = new PrintBean();
        printBean.setType(28);
        printBean.setAlignmentMode(orientation);
        printBean.setBitmap(bitmap);
        addPrintListData(printBean);
        setCodeAlignment(0);

    }

    public void printMultiBitmap(List<Bitmap> bitmap) {
        LogUtils.d(TAG, "printMultiBitmap==   ");
        PrintBean printBean = new PrintBean();
        printBean.setType(22);
        printBean.setBitmaps(bitmap);
        addPrintListData(printBean);
    }

    /**
     * 打印一维码图片
     *
     * @param content 一维码的内容
     * @param width  一维码图片的宽度
     * @param height 一维码图片的高度
     */
    public void printBarCode39ToBitmap(String content, int width, int height) {
        // Only 0 is replaced by the renderer's bitmap width; other widths, including negative
        // ones, pass through.
        if (width == 0) {//如果为0，则使用默认宽度
            width = TextRenderer.getBitmapWidth();
        }
        // A height outside 1-255 becomes 70, so 0 and 300 both give 70.
        if (height < 1 || height > 255) {
            height = 70;
        }

        LogUtils.d(TAG, "printBarCode39ToBitmap==   ");
        PrintBean printBean = new PrintBean();
        printBean.setType(29);
        printBean.setText(content);
        // The width and height travel in the xPosition and yPosition fields.
        printBean.setXPosition(width);
        printBean.setYPosition(height);
        addPrintListData(printBean);
        Log.e(TAG, "接收到要打印的文字 bitmaps.size()=== 77373r6r6r6  connectType==     " + width + "   " + height);
    }

    /**
     * 打印一维码图片并设置对齐方式
     *
     * @param content  一维码的内容
     * @param width  一维码图片的宽度
     * @param height 一维码图片的高度
     * @param orientation 对齐方式
     */
    public void printBarCode39ToBitmapWithAlign(String content, int width, int height, int orientation) {
        if (width == 0) {//如果为0，则使用默认宽度
            width = TextRenderer.getBitmapWidth();
        }
        if (height < 1 || height > 255) {
            height = 70;
        }
        Log.e(TAG, "printBarCode39ToBitmapWithAlign  connectType==     " + width + "   " + height);
        PrintBean printBean = new PrintBean();
        printBean.setType(30);
        printBean.setText(content);
        printBean.setXPosition(width);
        printBean.setYPosition(height);
        // The orientation is stored without clamping, and no alignment bytes are queued around
        // this bean.
        printBean.setAlignmentMode(orientation);
        addPrintListData(printBean);

    }

    /**
     * 按格式打印一维码图片并设置对齐方式
     */
    public void printBarCodeToBitmapFormatToAlign(String content, int width, int height, int orientation, int format) {
        if (width == 0) {//如果为0，则使用默认宽度
            width = TextRenderer.getBitmapWidth();
        }
        if (height < 1 || height > 255) {
            height = 70;
        }
        PrintBean printBean = new PrintBean();
        printBean.setType(31);
        printBean.setText(content);
        printBean.setXPosition(width);
        printBean.setYPosition(height);
        // The format argument travels in the bean's copies field.
        printBean.setCopies(format);
        // The orientation is stored unchecked, unlike the bitmap methods that clamp it to 0-2.
        printBean.setAlignmentMode(orientation);
        addPrintListData(printBean);
    }

    /**
     * 按格式打印一维码图片
     */
    public void printBarCodeToBitmapFormat(String content, int width, int height, int format) {
        if (width == 0) {//如果为0，则使用默认宽度
            width = TextRenderer.getBitmapWidth();
        }
        if (height < 1 || height > 255) {
            height = 70;
        }
        PrintBean printBean = new PrintBean();
        printBean.setType(32);
        printBean.setText(content);
        printBean.setXPosition(width);
        printBean.setYPosition(height);
        // The format argument travels in the copies field, as in
        // printBarCodeToBitmapFormatToAlign.
        printBean.setCopies(format);
        addPrintListData(printBean);
    }

    /**
     * 打印条形码
     *
     * @param type 打印条形码类型
     * @param code 条形码内容
     */
    public void printBarCode(int type, String code) {
        LogUtils.d(TAG, "  printBarCode ==> " + type + "    " + code);
        byte[] codeData = PrintUtils.getPrintCode(type, code);
        // When PrintUtils.getPrintCode returns null, nothing is queued.
        if (codeData == null) {
            return;
        }
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(codeData);
        addPrintListData(printBean);
    }


    /**
     * 打印条形码
     *
     * @param type 打印条形码类型
     * @param code 条形码内容
     * @param orientation 0 左对齐，1 居中，2 右对齐
     */
    public void printBarCode(int type, String code, int orientation) {
        if (orientation < 0 || orientation > 2) {
            orientation = 0;
        }
        // Alignment is queued before the code is built. When the code is null, the reset to 0 is
        // still queued, leaving two alignment entries with nothing between them.
        setCodeAlignment(orientation);
        byte[] codeData = PrintUtils.getPrintCode(type, code);
        if (codeData == null) {
            setCodeAlignment(0);
            return;
        }
        LogUtils.d(TAG, "  printBarCode ==> " + type + "    " + code);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(codeData);
        addPrintListData(printBean);
        setCodeAlignment(0);
    }


    /**
     * 条形码宽度
     *
     * @param width 1-6 代表不同宽度
     */
    public void setBarCodeWidth(int width) {
        // Widths outside 1-6 fall back to 1.
        if (width < 1 || width > 6) {
            width = 1;
        }
        LogUtils.d(TAG, "  setBarCodeWidth ==> ");
        byte[] data = intToByte(29, 119, width);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 一维码的高度
     *
     * @param height 代表条形码的高度(1 ≤ m ≤ 255)
     */
    public void setBarCodeHeight(int height) {

        LogUtils.d(TAG, "  setBarCodeHeight ==> " + height);
        // On the listed models, heights above 247 are first capped to 247, before the general
        // 1-255 check runs. For example, 250 gives 247 on those models and 250 elsewhere, while 0
        // gives 70 on all of them.
        if (Utils.getModel().contains("M2") || Utils.getModel().equals("D1") || Utils.getModel().equals("D1-Pro") || Utils.getModel().contains("Swift")) {
            if (height > 247) {
                height = 247;
            }
        }
        if (height < 1 || height > 255) {
            height = 70;
        }
        byte[] data = intToByte(29, 104, height);
        LogUtils.d(TAG, "  setBarCodeHeight 11==> " + height);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }


    /**
     * 一维码字体的位置
     *
     * @param position 0,1,2,3 代表不同位置
     */
    public void setBarCodeContentPrintPos(int position) {
        // Positions outside 0-3 fall back to 0.
        if (position < 0 || position > 3) {
            position = 0;
        }

        LogUtils.d(TAG, "setBarCodeContentPrintPos ==> ");
        byte[] data = intToByte(29, 72, position);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 打印 QR Code
     */
    public void printQrCode(String data) {
        if (data == null || data.length() == 0 || data.equals("null")) {
            return;
        }
        LogUtils.d(TAG, "printQrCode ==> ");
        // The data is stored before the print command is queued, so both beans sit next to each
        // other in queue order.
        storeQrCodeDataInStorage(data);
        byte[] dataq = intToByte(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(dataq);
        addPrintListData(printBean);
    }

    /**
     * 打印 QR Code
     *
     * @param mode 0 左对齐，1 居中，2 右对齐
     */
    public void printQrCode(String data, int mode) {
        if (data == null || data.length() == 0 || data.equals("null")) {
            return;
        }
        LogUtils.d(TAG, "printQrCode ==> ");
        if (mode < 0 || mode > 2) {
            mode = 0;
        }
        // The alignment, storage, print and reset entries are queued in that order, so the QR code
        // prints with the requested mode and later items return to left alignment.
        setCodeAlignment(mode);
        storeQrCodeDataInStorage(data);
        byte[] dataq = intToByte(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(dataq);
        addPrintListData(printBean);
        setCodeAlignment(0);
    }

    /**
     * QR Code 矩阵大小
     */
    public void setQrCodeSize(int size) {
        // Sizes outside 1-14 fall back to 1.
        if (size < 1 || size > 14) {
            size = 1;
        }
        LogUtils.d(TAG, "setQrCodeSize ==> ");
        byte[] data = intToByte(0X1D, 0X28, 0X6B, 0X03, 0X00, 0X31, 0X43, size);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);

    }

    /**
     * 设置打印机设备的左边距
     *
     * @param type 边距 单位点
     */
    public void setLeftMargin(int type) {

        // The same low/high split as setLeftPrintMargin; for example, 600 dots gives cl 88 and ch
        // 2.
        int cl = type & 0x00FF;
        int ch = type >> 8;
        if (ch < 0 || ch > 255) {
            ch = 0;
        }
        if (cl < 0 || cl > 255) {
            cl = 0;
        }


        LogUtils.d(TAG, "setLeftMargin ==> ");
        byte[] data = intToByte(0x1D, 0x4C, cl, ch);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 纠错等级
     *
     * @param level 纠错等级: 48-51
     */
    public void setQrCodeErrorCorrectionLev(int level) {
        LogUtils.d(TAG, "setQrCodeErrorCorrectionLev ==> ");
        // Takes the raw 48-51 value directly, unlike the 0-3 levels that correctErrorLevel maps
        // for printDoubleQRSelf.
        if (level < 48 || level > 51) {
            level = 48;
        }

        byte[] data = intToByte(0X1D, 0X28, 0X6B, 0X03, 0X00, 0X31, 0X45, level);
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }


    /**
     * 按字节打印数据
     *
     * @param data ：字节数组
     */
    public void printerByte(byte[] data) {
        Log.e(TAG, "printerByte  ");
        if (data == null || data.length == 0) {
            return;
        }
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }

    /**
     * 发送初始化打印机指令 (ESC @)
     */
    public void printerByte() {
        Log.e(TAG, "printerByte  ");
        byte[] data = new byte[2];
        data[0] = 0x1B;
        data[1] = 0x40;
        PrintBean printBean = new PrintBean();
        printBean.setType(3);
        printBean.setBytes(data);
        addPrintListData(printBean);
    }


    /**
     * 设置双二维码的大小
     *
     * @param size 大小 1-8
     */
    public void setDoubleQRSize(int size) {
        Log.e(TAG, "setDoubleQRSize  ");
        // On devices without dual-QR support the call is ignored and tQRSize keeps its value;
        // otherwise sizes outside 1-8 become 1.
        if (Utils.isDoubleQRDev()) {
            if (size < 1 || size > 8) {
                size = 1;
            }
            this.tQRSize = size;
        }
    }

    /**
     * 设置第一个二维码左边距
     */
    public void setDoubleQR1MarginLeft(int distance) {
        // The margin is stored as given and cut to a byte when the command is built, so 300 is
        // sent as 44.
        this.tQR1MaginLeft = distance;
    }

    /**
     * 设置第二个二维码左边距
     */
    public void setDoubleQR2MarginLeft(int distance) {
        this.tQR2MaginLeft = distance;
    }

    /**
     * 设置第1个二维码的纠错等级
     */
    public void setDoubleQR1Level(int level) {
        // Levels outside 0-3 fall back to 0.
        if (level < 0 || level > 3) {
            level = 0;
        }
        this.tQR1Level = level;
    }

    /**
     * 设置第2个二维码的纠错等级
     */
    public void setDoubleQR2Level(int level) {
        if (level < 0 || level > 3) {
            level = 0;
        }
        this.tQR2Level = level;
    }

    /**
     * 设置第1个二维码的版本
     */
    public void setDoubleQR1Version(int version) {
        // Versions outside 0-40 fall back to 0.
        if (version < 0 || version > 40) {
            version = 0;
        }
        this.tQR1Version = version;
    }

    /**
     * 设置第二个二维码的版本
     */
    public void setDoubleQR2Version(int version) {
        if (version < 0 || version > 40) {
            version = 0;
        }
        this.tQR2Version = version;
    }

    /**
     * 打印双二维码
     *
     * @param qr1 第一个二维码
     * @param qr2 第二个二维码
     */
    public void printDoubleQR(String qr1, String qr2) {
        // Nothing is queued unless the device supports dual QR and both strings are non-empty.
        if (!Utils.isDoubleQRDev()) {
            return;
        }
        if (TextUtils.isEmpty(qr1) || TextUtils.isEmpty(qr2)) {
            return;
        }
        // When PrinterCore selects the self-built variant, that method builds and queues the
        // command instead.
        if (PrinterCore.useSelfDoubleQr()) {
            printDoubleQRSelf(qr1, qr2);
            return;
        }
        Log.e(TAG, "printDoubleQR  ");
        try {

            byte[] qr1s = qr1.getBytes("GBK");
            byte[] qr2s = qr2.getBytes("GBK");
            // Data longer than 255 GBK bytes throws here and is caught below, so nothing is
            // queued.
            if (qr1s.length > 255 || qr2s.length > 255) {
                throw new IllegalArgumentException("The length of the qr code data exceeds 255");
            }

            // Each code takes six parameter bytes plus its data, after a four-byte header. For
            // example, 2 and 3 data bytes give block sizes 8 and 9 and a 21-byte array, with code
            // 1 data at index 10 and code 2's block at index 12.
            int qr1DataSize = qr1s.length + 6;
            int qr2DataSize = qr2s.length + 6;
            byte[] sizeBytes = new byte[4 + qr1DataSize + qr2DataSize];
            sizeBytes[0] = 0x1f;
            sizeBytes[1] = 0x51;
            sizeBytes[2] = 0x02;
            sizeBytes[3] = (byte) tQRSize;
            // Each margin is written as a zero byte followed by the margin cast to a byte, and
            // each data length must fit in the single byte that follows.
            sizeBytes[4] = 0x00;
            sizeBytes[5] = (byte) tQR1MaginLeft;
            sizeBytes[6] = 0x00;
            sizeBytes[7] = (byte) qr1s.length;
            sizeBytes[8] = (byte) tQR1Level;// 0=7%，1=15%，2=25%，3=30%
            sizeBytes[9] = (byte) tQR1Version;

            System.arraycopy(qr1s, 0, sizeBytes, 10, qr1s.length);

            byte[] qr2Buffer = new byte[qr2DataSize];
            qr2Buffer[0] = 0x00;
            qr2Buffer[1] = (byte) tQR2MaginLeft;
            qr2Buffer[2] = 0x00;
            qr2Buffer[3] = (byte) qr2s.length;
            qr2Buffer[4] = (byte) tQR2Level;
            qr2Buffer[5] = (byte) tQR2Version;
            System.arraycopy(qr2s, 0, qr2Buffer, 6, qr2s.length);
            System.arraycopy(qr2Buffer, 0, sizeBytes, qr1DataSize + 4, qr2DataSize);


            PrintBean printBean = new PrintBean();
            printBean.setType(3);
            printBean.setBytes(sizeBytes);
            addPrintListData(printBean);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 打印双二维码
     *
     * @param qr1 第一个二维码
     * @param qr2 第二个二维码
     */
    public void printDoubleQRSelf(String qr1, String qr2) {
        if (!Utils.isDoubleQRDev()) {
            return;
        }
        if (TextUtils.isEmpty(qr1) || TextUtils.isEmpty(qr2)) {
            return;
        }
        try {
            // Both strings are encoded as UTF-8 here, whereas printDoubleQR uses GBK.
            byte[] qr1s = qr1.getBytes(StandardCharsets.UTF_8);
            byte[] qr2s = qr2.getBytes(StandardCharsets.UTF_8);

            /**
             * set dual qr,设置打印机设备的双二维码的位置
             * p1 第一个二维码横向位移
             * p2 第二个二维码横向位移
             */
            byte[] qrlayoutBytes = intToByte(0x1a, 0x36, tQR1MaginLeft, tQR2MaginLeft);


            /**
             * set module
             * 设置第一个二维码的点大小
             */
            byte[] qrModuleBytes = intToByte(0x1D, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, tQRSize);

            /**
             *  设置出错级别
             */
            byte[] qrLevelCmd = new byte[8];
            qrLevelCmd[0] = 0x1d;
            qrLevelCmd[1] = 0x28;
            qrLevelCmd[2] = 0x6b;
            qrLevelCmd[3] = 0x03;
            qrLevelCmd[4] = 0x00;
            qrLevelCmd[5] = 0x31;
            qrLevelCmd[6] = 0x45;
            qrLevelCmd[7] = (byte) correctErrorLevel(tQR1Level);

            /**
             *  设置字符串
             */
            byte[] qrStringBytes = new byte[]{
                    0x1D, 0x28, 0x6B,
                    0, 0,//====>  用len表示
                    0x31,
                    0x50,
                    0x30
            };
            // The two bytes hold the low and high parts of the string's byte length plus 3. For
            // example, 300 bytes gives 303, written as 47 and 1.
            qrStringBytes[3] = (byte) ((qr1.getBytes().length + 3) % 256);
            qrStringBytes[4] = (byte) ((qr1.getBytes().length + 3) / 256);

            // The first code's command runs layout, module size, level, and then its length header
            // and data.
            byte[] qr1DataCmd = BytesUtil.byteMerger(qrStringBytes, qr1s);
            byte[] layoutAndSizeCmd = BytesUtil.byteMerger(qrlayoutBytes, qrModuleBytes);
            byte[] qr1SettingsCmd = BytesUtil.byteMerger(layoutAndSizeCmd, qrLevelCmd);
            byte[] qr1Cmd = BytesUtil.byteMerger(qr1SettingsCmd, qr1DataCmd);

            /**
             *   设置第二个二维码的 moduleSize
             */
            byte[] qr2ModuleBytes = new byte[8];
            qr2ModuleBytes[0] = 0x1d;
            qr2ModuleBytes[1] = 0x28;
            qr2ModuleBytes[2] = 0x5b;
            qr2ModuleBytes[3] = 0x03;
            qr2ModuleBytes[4] = 0x00;
            qr2ModuleBytes[5] = 0x31;
            qr2ModuleBytes[6] = 0x43;
            qr2ModuleBytes[7] = (byte) tQRSize;

            /**
             *  设置出错级别
             */
            byte[] qr2LevelCmd = new byte[8];
            qr2LevelCmd[0] = 0x1d;
            qr2LevelCmd[1] = 0x28;
            qr2LevelCmd[2] = 0x5b;
            qr2LevelCmd[3] = 0x03;
            qr2LevelCmd[4] = 0x00;
            qr2LevelCmd[5] = 0x31;
            qr2LevelCmd[6] = 0x45;
            qr2LevelCmd[7] = (byte) correctErrorLevel(tQR2Level);

            /**
             *  设置字符串
             */
            byte[] qrStringBytes2 = new byte[]{
                    0x1D, 0x28, 0x5B,
                    0, 0,//====>  用len表示
                    0x31,
                    0x50,
                    0x30
            };
            qrStringBytes2[3] = (byte) ((qr2.getBytes().length + 3) % 256);
            qrStringBytes2[4] = (byte) ((qr2.getBytes().length + 3) / 256);

            byte[] qr2DataCmd = BytesUtil.byteMerger(qrStringBytes2, qr2s);

            byte[] qr2DataAndEndCmd = BytesUtil.byteMerger(qr2DataCmd, intToByte(0x1a, 0x37, 0x01));


            // The second code's module size, level and data follow the first code's command, then
            // a trailing three-byte command. Everything is queued as a single type-3 bean so no
            // other bean can come between the pieces.
            byte[] cmds = BytesUtil.byteMerger(BytesUtil.byteMerger(BytesUtil.byteMerger(qr1Cmd, qr2ModuleBytes), qr2LevelCmd), qr2DataAndEndCmd);

            PrintBean printBean = new PrintBean();
            printBean.setType(3);
            printBean.setBytes(cmds);
            addPrintListData(printBean);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 初始化参数
     */
    public void initParams() {
        LogUtils.d(TAG, "initParams 初始化参数:");
        // Restores the dual-QR defaults and the renderer's text settings; it is called from the
        // constructor and queues nothing.
        tQRSize = 4;
        tQR1MaginLeft = 32;
        tQR2MaginLeft = -64;
        tQR1Level = 0;
        tQR2Level = 0;
        tQR1Version = 0;
        tQR2Version = 6;
        TextRenderer.getInstance().resetSettings();
    }

    public int getForcedRowHeight() {
        // These getters read the renderer's current state rather than any value kept in this
        // class.
        return TextRenderer.getInstance().getSpacing();
    }

    public boolean isForcedBold() {
        return TextRenderer.getInstance().isBold();
    }

    public boolean isForcedUnderline() {
        return TextRenderer.getInstance().isUnderline();
    }

    /**
     * 获取密度
     */
    public int getPrinterDensity() {
        return 1;
    }

    public void getPrinterPaperDistance(PrinterResultCallback callback) {
        // The query bytes come from PrinterCore and the callback is stored on the bean. This
        // method returns before any result exists.
        PrintBean printBean = new PrintBean();
        printBean.setBytes(PrinterCore.getPaperDistance());
        printBean.setType(80);
        printBean.setEnabled(true);
        printBean.setCallback(callback);
        addPrintListData(printBean);
    }

    /**
     * 获取设备切纸次数
     */
    public void getPrintCutterNumber(PrinterResultCallback callback) {
        // The query bean is built the same way as the paper-distance query, with its own type.
        PrintBean printBean = new PrintBean();
        printBean.setType(81);
        printBean.setBytes(PrinterCore.getCutterNumber());
        printBean.setEnabled(true);
        printBean.setCallback(callback);
        addPrintListData(printBean);
    }

    /**
     * 获取打印机器序列号
     */
    public void getPrinterSerialNumber(PrinterResultCallback callback) {
        // A cached serial longer than 8 characters is reported synchronously as success with code
        // 0, and no query is queued. On this path a null callback throws.
        if (!Utils.isEmpty(serialNumber) && serialNumber.length() > 8) {
            callback.printResult(true, 0, serialNumber);
            return;
        }
        PrintBean printBean = new PrintBean();
        printBean.setType(82);
        printBean.setBytes(PrinterCore.getSerialNumber());
        printBean.setEnabled(false);
        printBean.setCallback(callback);
        addPrintListData(printBean);
    }

    /**
     * 进入事务打印：
     * 1.设置事务打印标记变量为真
     * 2.当指定了需要清空时，调用清空方法
     */
    public void enterPrinterBuffer(boolean clean) {
        LogUtils.d(TAG, "enterPrinterBuffer: clean= " + clean);
        // Sets transPrint so that later beans are buffered under transId. With clean set, earlier
        // batches and callbacks are dropped and transId restarts at 0.
        if (connectType == PrintConnectType.BLUETOOTH.getValue()) {
            return;
        }
        exitTransPrintGetByte = true;
        transPrint = true;
        exitTransPrint = false;
        if (clean) {
            clearTransPrintBuffer();
        }
    }

    /**
     * 提交事务，不退出事务，有回调
     */
    public void commitPrinterBuffer(PrintResultCallback callback) {
        LogUtils.d(TAG, "commitPrinterBuffer: tran list size= ");
        if (connectType == PrintConnectType.BLUETOOTH.getValue()) {
            return;
        }
        // Records the current batch with its callback and moves transId on. Transaction mode stays
        // on, so later beans start a new batch.
        printStartTrans(callback);
        commitTransPrint = true;
        LogUtils.d(TAG + "_Buffer", "printTrans() == 1112 ==> " + callbackList.size());
    }

    /**
     * 事务提交，无回调
     */
    public void commitPrinterBuffer() {
        LogUtils.d(TAG, "commitPrinterBuffer: tran list size= ");
        if (connectType == PrintConnectType.BLUETOOTH.getValue()) {
            return;
        }
        // Same as the callback overload, except that a null callback slot is recorded.
        printStartTrans(null);
        commitTransPrint = true;
    }

    /**
     * 退出事务提交 ，有回调
     */
    public void exitPrinterBuffer(boolean clean, PrintResultCallback callback) {
        LogUtils.d(TAG, "exitPrinterBuffer: commit= " + clean);
        if (connectType == PrintConnectType.BLUETOOTH.getValue()) {
            return;
        }
        // transPrint is cleared first so that later beans go to the normal queue. The final batch
        // is then recorded, and the clean argument becomes the commit flag.
        transPrint = false;
        printStartTrans(callback);
        commitTransPrint = clean;
        exitTransPrint = true;
    }

    /**
     * 退出事务提交 ，无回调
     */
    public void exitPrinterBuffer(boolean clean) {
        LogUtils.d(TAG, "exitPrinterBuffer: commit= " + clean);
        if (connectType == PrintConnectType.BLUETOOTH.getValue()) {
            return;
        }
        // Same steps as the callback overload, with a null callback slot recorded.
        transPrint = false;
        printStartTrans(null);
        commitTransPrint = clean;
        exitTransPrint = true;
    }


}
