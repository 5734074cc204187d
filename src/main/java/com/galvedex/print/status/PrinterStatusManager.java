/*
 * Reads printer status from device files. readStatusCode turns the single digit in printer_status
 * into a three-character code. readIoStatus joins the first lines of three GPIO state files, in an
 * order chosen by PrinterCore.isIoOrderReversed. codeToState maps these codes to int states. Both
 * readers share the static lastStatus, which they replace and log only when the value changes, and
 * each locks the class.
 */
package com.galvedex.print.status;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galvedex.print.core.PrinterCore;
import com.galvedex.printerlib.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class PrinterStatusManager {
    public static final String LOG_TAG = "IminPrintUtils_PrinterStatusManager";
    public static final String PRINTER_STATUS_PATH = "/dev/imin/printer_status";
    public static PrinterStatusManager instance;
    /**
     * Both readers update this field. Alternating calls with different results therefore log on
     * every call.
     */
    public static String lastStatus = "";
    public List<PrinterStatusListener> listeners = new ArrayList<>();

    /**
     * These codes are the values codeToState recognizes. The "101" that readStatusCode can return
     * has no constant, and codeToState maps it to 99.
     */
    public static final String STATUS_CODE_000 = "000";
    public static final String STATUS_CODE_001 = "001";
    public static final String STATUS_CODE_010 = "010";
    public static final String STATUS_CODE_011 = "011";
    public static final String STATUS_CODE_100 = "100";
    public static final String STATUS_CODE_110 = "110";


    public static final int STATE_0 = 0;
    public static final int STATE_3 = 3;
    public static final int STATE_5 = 5;
    public static final int STATE_7 = 7;

    public static final int STATE_4 = 4;

    public static final int STATE_6 = 6;
    public static final int DELAY_MS = 1000;
    public int printerState;

    public static final String PRINTER_IO3_PATH = "/sys/extcon-usb-gpio/printerIO3_state";
    public static final String PRINTER_IO1_PATH = "/sys/extcon-usb-gpio/printerIO1_state";
    public static final String PRINTER_IO2_PATH = "/sys/extcon-usb-gpio/printerIO2_state";


    public PrinterStatusManager() {
    }

    @SuppressLint("LongLogTag")
    public static synchronized String readStatusCode() {
        String status = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(PRINTER_STATUS_PATH));
            status = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String code = "";
        if (!Utils.isEmpty(status)) {
            // The match is on the exact string. A digit outside 0–6, or a value with extra
            // characters such as a trailing space, leaves the code empty, while "2" gives "010".
            switch (status) {
                //0-》 000，1-》001，2-》010，3-》011，4-》100，5-》101，6-》110
                case "0":
                    code = STATUS_CODE_000;
                    break;
                case "1":
                    code = STATUS_CODE_001;
                    break;
                case "2":
                    code = STATUS_CODE_010;
                    break;
                case "3":
                    code = STATUS_CODE_011;
                    break;
                case "4":
                    code = STATUS_CODE_100;
                    break;
                case "5":
                    code = "101";
                    break;
                case "6":
                    code = STATUS_CODE_110;
                    break;

            }

        }
        // lastStatus is used only to log changes; the method returns the same result either way.
        if (!PrinterStatusManager.lastStatus.equals(code)) {
            PrinterStatusManager.lastStatus = code;
            Log.d(LOG_TAG,
                    " 更新数据 updateCollectionInfo 11111 value=====》  " + code + "  ");
        }

        return code;

    }

    @SuppressLint("LongLogTag")
    public static synchronized String readIoStatus() {
        String printerIo1 = "";
        String printerIo2 = "";
        String printerIo3 = "";
        BufferedReader reader1 = null;
        BufferedReader reader2 = null;
        BufferedReader reader3 = null;
        try {
            reader1 = new BufferedReader(new FileReader(PRINTER_IO1_PATH));
            printerIo1 = reader1.readLine();
            reader2 = new BufferedReader(new FileReader(PRINTER_IO2_PATH));
            printerIo2 = reader2.readLine();
            reader3 = new BufferedReader(new FileReader(PRINTER_IO3_PATH));
            printerIo3 = reader3.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader1 != null) {
                    reader1.close();
                }
                if (reader2 != null) {
                    reader2.close();
                }
                if (reader3 != null) {
                    reader3.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // some devices report the IO lines in reverse order
        if (PrinterCore.isIoOrderReversed()) {
            // For example, with IO1="1", IO2="0" and IO3="0", the result is "001" when the order
            // is reversed and "100" otherwise.
            printerIo1 = printerIo3 + "" + printerIo2 + "" + printerIo1;
        } else {
            printerIo1 = printerIo1 + "" + printerIo2 + "" + printerIo3;
        }

        if (!PrinterStatusManager.lastStatus.equals(printerIo1)) {
            PrinterStatusManager.lastStatus = printerIo1;
            Log.d(LOG_TAG,
                    " 更新数据 updateCollectionInfo 11111 value=====》  " + printerIo1 + "  ");
        }

        return printerIo1;

    }


    /**
     * Empty input gives -1 and any unlisted code gives 99. For example, "011" gives 3 and "101"
     * gives 99. A readIoStatus result that happens to match a listed code maps the same way.
     */
    public static synchronized int codeToState(String code) {
        if (Utils.isEmpty(code)) return -1;
        switch (code) {
            case STATUS_CODE_001:
                return STATE_7;
            case STATUS_CODE_000:
                return STATE_0;
            case STATUS_CODE_010:
                return STATE_5;
            case STATUS_CODE_011:
                return STATE_3;

            case STATUS_CODE_100:
                return STATE_4;
            case STATUS_CODE_110:
                return STATE_6;
            default:
                return 99;
        }
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PrinterStatusManager getInstance() {
        if (instance == null) {
            instance = new PrinterStatusManager();
            return instance;
        }
        return instance;
    }
}
