/*
 * Keeps one shared SerialControl, created on first use under a class lock, that sets up the
 * printer's serial link through PrinterBuffer. initPort picks the UART device from Build.MODEL,
 * sets 115200 baud, and passes itself to PrinterBuffer.open. sendPrinterStatus prepares
 * PrinterBuffer and asks it for a status request on this helper. The path and baud setters return
 * false once the port is open, so a second initPort keeps the first settings.
 */
package com.galvedex.print.serial;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvedex.printerlib.util.LogUtils;

@SuppressLint("LongLogTag")
public class SerialControl extends SerialHelper {

    public static final String LOG_TAG = "IminPrintUtils_SerialControl";

    public static SerialControl instance;

    public static SerialControl getInstance() {
        synchronized (SerialControl.class) {
            if (instance == null) {
                instance = new SerialControl();
            }
        }
        return instance;
    }

    @Override
    public void onSerialData(SerialPacket packet) {
      if (packet != null){
          LogUtils.d(LOG_TAG,"SerialControl   serialInit:======");
        }
    }

    public void initPort(){
            Log.d(LOG_TAG,"  serialInit:======");

            String model = Build.MODEL;
            Log.i(LOG_TAG, "  initPort sModel= " + model);

            PrinterBuffer.prepare();

            PrinterBuffer.init();

            // the M2-Pro uses a different UART device
            if (TextUtils.equals("M2-Pro", model)) {
                this.setPortPath("/dev/ttyS0");
            } else {
                this.setPortPath("/dev/ttyMT1");
            }
            // The string goes through Integer.parseInt, so text that is not a number throws
            // NumberFormatException.
            this.setBaudRate("115200");
            PrinterBuffer.open(this);

            Log.d(LOG_TAG, "  initPort:" + isOpen());
    }

    public void sendPrinterStatus() {
        PrinterBuffer.prepare();

        PrinterBuffer.requestStatus(this);
    }
}
