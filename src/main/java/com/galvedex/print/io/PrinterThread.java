/*
 * Runs a polling loop that takes print work from static queues in IminPrintUtils and turns each
 * PrintBean into printer bytes through TextRenderer. While commitTransPrint is set, run calls
 * pollTrans, which starts printTrans on the transaction whose id heads transIdList; otherwise
 * pollNormalQueue converts one bean at a time from printQueueListNor. convertToBytes both sends a
 * bean's bytes and returns them, so printTrans can join a whole transaction into transBytes and
 * queue it as one job. Transaction outcomes come back through status listeners and print
 * callbacks: success goes to finishTrans, which reports code 0 and moves on, and failure waits two
 * seconds and calls printTrans again. The flags printing and isPrinting, plus commitTransPrint and
 * exitTransPrint in IminPrintUtils, decide which path runs and when a new pass may start.
 */
package com.galvedex.print.io;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.galvedex.print.callback.PrintCallback;
import com.galvedex.print.command.BitmapBytesUtil;
import com.galvedex.print.job.PrintBean;
import com.galvedex.print.status.PrinterStatusListener;
import com.galvedex.print.status.PrinterStatusThread;
import com.galvedex.print.status.UiThreadHelper;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.BmpUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Android lint's LongLogTag check flags tags over 23 characters, and TAG here is 28 characters
 * long; the suppression covers the whole class.
 */
@SuppressLint({"NewApi", "LongLogTag"})
public class PrinterThread implements Runnable {
    // Used by the bitmap helpers and pollTrans; the other methods log under
    // "IminPrintUtils_Buffer".
    public static final String TAG = "IminPrintUtils_PrinterThread";

    // Checked once per pass of run; setting it false from another thread ends the loop after the
    // current pass and its 20 ms pause.
    public volatile boolean running = true;
    // Bytes of the most recent bean, written by convertToBytes and returned from it; printTrans
    // resets it before converting each bean of a transaction.
    public byte[] resultBytes = new byte[0];
    // Busy flag for the normal queue: set before convertToBytes and cleared at the end of
    // convertToBytes or when finishTrans ends transaction mode.
    public boolean printing = false;
    // Holds the last bitmap rendered or compressed in convertToBytes.
    public Bitmap bitmap;
    // True from the moment printTrans finds a transaction until transIdList is empty or
    // finishTrans ends transaction mode; pollTrans starts a new printTrans only while it is false.
    public static volatile boolean isPrinting = false;
    // Joined bytes of the transaction being printed; rebuilt from empty on each status-0 attempt
    // and emptied again after a confirmed success.
    public static volatile byte[] transBytes;

    public PrinterThread() {
        running = true;
    }

    // One pass over the normal queue: converts the head bean if there is one, otherwise idles with
    // sleeps so run does not spin.
    private void pollNormalQueue() {
        try {
            // A committed transaction or a bean already being converted blocks this queue for the
            // whole pass.
            if (IminPrintUtils.commitTransPrint || printing) {
                return;
            }
            if (IminPrintUtils.printQueueListNor != null && IminPrintUtils.printQueueListNor.size() > 0) {
                // The bean is only peeked; convertToBytes removes it afterwards, so it stays at
                // the head until conversion ends, even if conversion throws.
                PrintBean printBean = IminPrintUtils.printQueueListNor.peek();
                if (printBean != null) {
                    printing = true;
                    convertToBytes(printBean);
                }
                return;
            }
            // Reached only when the queue is empty: non-Bluetooth connections also register a
            // status listener before the next pass.
            if (TextRenderer.connectType != IminPrintUtils.PrintConnectType.BLUETOOTH.getValue()) {
                SystemClock.sleep(800);
                // The listener takes no action except unregistering itself when its first status
                // report arrives.
                PrinterStatusThread.addCallback(new PrinterStatusListener() {
                    @Override
                    public void printerStatus(int status) {
                        PrinterStatusThread.removeCallback(this);
                    }
                });
            } else {
                SystemClock.sleep(100);
            }
            // Added to every idle pass; with run's 20 ms pause an idle non-Bluetooth pass sleeps
            // 800 + 50 + 20 = 870 ms and a Bluetooth pass 100 + 50 + 20 = 170 ms.
            SystemClock.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Prints the transaction at the head of transIdList: waits for one printer status report,
    // converts all its beans into transBytes on status 0, queues them and checks the outcome.
    // Retries are not loops; each failure branch sleeps two seconds and calls this method again
    // from inside a callback, and success continues through finishTrans, which calls it for the
    // next transaction.
    private void printTrans() {
        try {
            LogUtils.d("IminPrintUtils_Buffer", " printTrans() == 事务打印 isPrinting ==>    " + isPrinting + "  " + IminPrintUtils.transIdList.size() + "   " + IminPrintUtils.callbackList.size());
            if (IminPrintUtils.transIdList != null && IminPrintUtils.transIdList.size() > 0) { //事物打印
                // Set before anything asynchronous starts, so run's next passes through pollTrans
                // do not start a second printTrans while the status listener is still waiting.
                isPrinting = true;
                LogUtils.d("IminPrintUtils_Buffer", " printTrans() == bytebytebyte 当前打印机状态 开始转换byte数据 ==>    " + IminPrintUtils.transPrintMap.size());
                // Only the head id is used, so transactions print in transIdList order and a later
                // one waits for the current one to succeed.
                final List<PrintBean> finalBeans = IminPrintUtils.transPrintMap.get(IminPrintUtils.transIdList.get(0));
                if (finalBeans != null && finalBeans.size() > 0) {
                    // Everything below runs only when a status report arrives; this call itself
                    // returns at once and the method finishes after the 50 ms sleep.
                    PrinterStatusThread.addCallback(new PrinterStatusListener() {
                        @Override
                        public void printerStatus(int status) {
                            PrinterStatusThread.removeCallback(this);
                            LogUtils.d("IminPrintUtils_Buffer", " printTrans() == printerStatus 当前打印机状态 开始转换byte数据 ==>    " + status);
                            if (status == 0) { // 无异常
                                // Emptied at the start of every attempt so a retry does not append
                                // the beans a second time.
                                transBytes = new byte[0];
                                for (int i = 0; i < finalBeans.size(); i++) {
                                    PrintBean printBean = finalBeans.get(i);
                                    resultBytes = new byte[0];
                                    byte[] bytes;
                                    // Setting types and the command types 80 to 82 return an empty
                                    // array, so only content beans add bytes; each content bean
                                    // also goes through sendRawData inside convertToBytes.
                                    if ((bytes = convertToBytes(printBean)) != null && bytes.length > 0) {                  // 循环依次转换打印内容的byte
                                        transBytes = BytesUtil.byteMerger(transBytes, bytes);                    // 把byte数据追加进行发起打印
                                    }
                                }
                                LogUtils.d("IminPrintUtils_Buffer", " printTrans() == printerStatus 当前打印机状态 transPrintBytes.length ==>    " + transBytes.length);
                                if (transBytes.length > 0) {
                                    // Non-SPI devices whose model name contains none of these
                                    // strings, is not exactly "D1" and whose model id lacks "P4"
                                    // take the direct path. "D1" is compared with equals, so a
                                    // name such as "D1s" matches none of the D1 checks and takes
                                    // the direct path.
                                    if (!TextRenderer.getInstance().isSpiDevice()
                                            && !TextRenderer.getInstance().getModelName().contains("Swift")
                                            && !TextRenderer.getInstance().getModelName().contains("Falcon")
                                            && !TextRenderer.getInstance().getModelName().contains("I22T01")
                                            && !TextRenderer.getInstance().getModelName().contains("TF1")
                                            && !TextRenderer.getInstance().getModelName().contains("V3")
                                            && !TextRenderer.getInstance().getModelName().contains("M2-Max")
                                            && !TextRenderer.getInstance().getModelName().equals("D1")
                                            && !TextRenderer.getInstance().getModelName().contains("D1 Pro")
                                            && !TextRenderer.getInstance().getModelName().contains("D1-Pro")
                                            && !Utils.getModelId().contains("P4")
                                    ) {
                                        // Direct path: the queueData result is only logged; the
                                        // next status report decides between finishTrans on 0 and
                                        // a code 3 report with a retry.
                                        TextRenderer.getInstance().queueData(transBytes, new PrintCallback() {
                                            @Override
                                            public void printResult(boolean isPrintSuccess, final byte[] results) {
                                                LogUtils.d("IminPrintUtils_Buffer", "hhhhhhh888888 printThread ==== mPortBean.writePrinter--事务打印---获取当前打印机状态--------" + isPrintSuccess);
                                                PrinterStatusThread.addCallback(new PrinterStatusListener() {
                                                    @Override
                                                    public void printerStatus(int status) {
                                                        PrinterStatusThread.removeCallback(this);
                                                        LogUtils.d("IminPrintUtils_Buffer", "------>事务打印返回值 打印机状态 ==》USB      " + status);
                                                        if (status == 0) {
                                                            finishTrans();
                                                        } else {
                                                            // Non-zero codes leave the head callback in place,
                                                            // so it can receive several failure codes before its
                                                            // final 0.
                                                            notifyResult(3, "The printer is out of paper or the cover is opened or the other error");
                                                            SystemClock.sleep(2000);
                                                            printTrans();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // startPrintTicket bytes are queued first and the
                                        // transaction bytes only from its callback, which keeps
                                        // the two in order; this first result is only logged.
                                        TextRenderer.getInstance().queueData(IminPrintUtils.startPrintTicket(), new PrintCallback() {
                                            @Override
                                            public void printResult(boolean isPrintSuccess, final byte[] results) {
                                                LogUtils.d("IminPrintUtils_Buffer", " printTrans() == 7777777 ==>    " + isPrintSuccess);
                                                TextRenderer.getInstance().queueData(transBytes, new PrintCallback() {
                                                    @Override
                                                    public void printResult(boolean isPrintSuccess, final byte[] results) {
                                                        LogUtils.d("IminPrintUtils_Buffer", "hhhhhhh888888 printThread ==== mPortBean.writePrinter--事务打印---获取当前打印机状态--------" + isPrintSuccess);
                                                        if (isPrintSuccess) {
                                                            // 查询打印结果
                                                            TextRenderer.getInstance().queueCommand(new byte[10], TextRenderer.getInstance().getNoopBytes(), true, new PrintCallback() {
                                                                @Override
                                                                public void printResult(boolean isPrintSuccess, final byte[] results) {
                                                                    LogUtils.d("IminPrintUtils_Buffer", "------>返回值事务打印返回结果 SPI 8888 " + isPrintSuccess + "    " + Arrays.toString(results));
                                                                    if (isPrintSuccess) {
                                                                        // Stays -1 on an SPI reply that matches none of the
                                                                        // patterns below, which lands in the final else and
                                                                        // reports code 2 with a retry.
                                                                        int statusCode = -1;
                                                                        if (TextRenderer.getInstance().isSpiDevice()) {
                                                                            int index72 = BytesUtil.indexOf(results, (byte) 0x72);
                                                                            int index16 = BytesUtil.indexOf(results, (byte) 0x16);
                                                                            int index12 = BytesUtil.indexOf(results, (byte) 0x12);
                                                                            // A reply equal to getStatusBytes, or one holding
                                                                            // 0x12 with neither 0x72 nor 0x16, counts as
                                                                            // success; for example {0x12} gives code 0.
                                                                            if (BytesUtil.bytesEquals(results, TextRenderer.getInstance().getStatusBytes()) || (index72 == -1 && index16 == -1 && index12 != -1)) {
                                                                                statusCode = 0;
                                                                            } else if (index72 != -1) {
                                                                                // With 0x72 present, the byte after it decides: 0x30
                                                                                // gives 0, 0x34 gives 5, anything else gives 3.
                                                                                byte byteAfter72 = results[index72 + 1];
                                                                                if (byteAfter72 == 0x30) {
                                                                                    statusCode = 0;
                                                                                } else if (byteAfter72 == 0x34) {
                                                                                    statusCode = 5;
                                                                                } else {
                                                                                    statusCode = 3;
                                                                                }
                                                                            } else if (index16 != -1) {
                                                                                statusCode = 3;
                                                                            }

                                                                            // Recorded on TextRenderer before acting on it.
                                                                            TextRenderer.setStatusCode(statusCode);
                                                                            if (statusCode == 0) {
                                                                                transBytes = new byte[0];
                                                                                finishTrans();
                                                                            } else if (statusCode == 5) {//高温
                                                                                SystemClock.sleep(2000);
                                                                                printTrans();
                                                                                notifyResult(1, "Printer overheating");
                                                                            } else {
                                                                                SystemClock.sleep(2000);
                                                                                printTrans();
                                                                                notifyResult(2, "The printer is out of paper or the cover is opened");
                                                                            }
                                                                        } else {
                                                                            // Non-SPI reply. Unlike the SPI branch, index91 and
                                                                            // index16 are compared with 0 here, not with -1.
                                                                            int index72 = BytesUtil.indexOf(results, (byte) 0x72);
                                                                            int index91 = BytesUtil.indexOf(results, (byte) 0x91);
                                                                            int index16 = BytesUtil.indexOf(results, (byte) 0x16);
                                                                            // This reports code 3 and retries only when four
                                                                            // things hold: 0x72 is absent, the first byte is not
                                                                            // 0x61, index91 is 0 and index16 is not 0.
                                                                            if (index72 == -1 && results[0] != 0x61 && index91 == 0 && index16 != 0) {
                                                                                // For a reply {0x91, 0x05}: index72 is -1, the first
                                                                                // byte is not 0x61, index91 is 0 and index16 is -1,
                                                                                // so this branch runs.
                                                                                notifyResult(3, "The printer is out of paper or the cover is opened or the other error");
                                                                                SystemClock.sleep(2000);
                                                                                printTrans();
                                                                            } else {
                                                                                // When 0x72 is absent, index72 is -1, so this reads
                                                                                // results[0].
                                                                                byte byteAfter72 = results[index72 + 1];
                                                                                // Any one of these counts as success: the byte after
                                                                                // 0x72 is 0x30 or 0x00; the first byte is 0x61 with
                                                                                // index91 at 0; or index16 is nonzero with
                                                                                // index91 at 0.
                                                                                if (byteAfter72 == 0x30 || byteAfter72 == 0x00 || (results[0] == 0x61 && index91 == 0) || (index16 != 0 && index91 == 0)) {
                                                                                    // For {0x30}, index72 is -1 and index91 is -1, so
                                                                                    // the first test fails and results[0], 0x30, counts
                                                                                    // as success; {0x61, 0x72, 0x30} succeeds through
                                                                                    // the byte after 0x72.
                                                                                    transBytes = new byte[0];
                                                                                    finishTrans();
                                                                                } else if (byteAfter72 == 0x34) {      //高温
                                                                                    SystemClock.sleep(2000);
                                                                                    printTrans();
                                                                                    notifyResult(1, "Printer overheating");
                                                                                } else {
                                                                                    SystemClock.sleep(2000);
                                                                                    printTrans();
                                                                                    notifyResult(2, "The printer is out of paper or the cover is opened");
                                                                                }
                                                                            }
                                                                        }

                                                                    } else {
                                                                        // The status query itself failed; the whole
                                                                        // transaction is converted and sent again on the
                                                                        // retry.
                                                                        notifyResult(-1, "The printer is out of paper or the cover is opened or the other error");
                                                                        SystemClock.sleep(2000);
                                                                        printTrans();
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            // Sending the transaction bytes failed, so no status
                                                            // query is made.
                                                            notifyResult(-1, "The printer is out of paper or the cover is opened or the other error");
                                                            SystemClock.sleep(2000);
                                                            printTrans();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    // Only setting beans, so nothing was sent; the transaction
                                    // still completes with code 0.
                                    finishTrans();
                                }
                            } else { // 异常状态  剩余提示通知
                                // The printer reported a non-zero status before printing; no
                                // result is reported here, only a new wait for status after two
                                // seconds.
                                SystemClock.sleep(2000);
                                printTrans();
                            }
                        }
                    });
                } else {
                    // An id with no bean list, or an empty one, still completes and reports code
                    // 0.
                    finishTrans();
                }
            } else {
                // No transaction left, so pollTrans may start printTrans again later.
                isPrinting = false;
            }
            SystemClock.sleep(50);
        } catch (Exception e) {
            // Only exceptions raised before this method returns are caught here; the listener and
            // print callbacks run later, outside this try.
            LogUtils.d("IminPrintUtils_Buffer", "printTrans ==>    " + e.getMessage());
        }

    }

    // Completes the head transaction: reports code 0, removes its map entry and id, then either
    // ends transaction mode or starts the next one straight away.
    private void finishTrans() {
        notifyResult(0, "Print successful");                                              // 回调返回结果
        // The map entry is removed first because its key is read from transIdList.get(0), which
        // changes once the id is removed below.
        if (IminPrintUtils.transPrintMap.size() > 0) {
            IminPrintUtils.transPrintMap.remove(IminPrintUtils.transIdList.get(0));
        }
        if (IminPrintUtils.transIdList.size() > 0) {
            // Removing by the head's value removes its first occurrence, which is the head itself.
            IminPrintUtils.transIdList.remove(IminPrintUtils.transIdList.get(0));                    // 打印成功  成功移除已经打印完成的事务
        }
        LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 事务打印完成  开始打印缓存的内容==> " + IminPrintUtils.commitTransPrint + " ,transPrintMap.size()===>  " + IminPrintUtils.transPrintMap.size() + "   exitTransPrint ==>" + IminPrintUtils.exitTransPrint);
        // Transaction mode ends only when a commit is active and no transaction beans remain.
        if (IminPrintUtils.commitTransPrint && IminPrintUtils.transPrintMap.size() == 0) {
            isPrinting = false;
            printing = false;
            IminPrintUtils.transIdList.clear();                                                 // 打印完毕清空事务列表
            // Without exitTransPrint, commitTransPrint stays set and run keeps calling pollTrans,
            // waiting for new transactions.
            if (IminPrintUtils.exitTransPrint) {
                IminPrintUtils.commitTransPrint = false;
                IminPrintUtils.exitTransPrintGetByte = false;
            }
            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 事务打印完成  开始打印缓存的内容==> " + IminPrintUtils.commitTransPrint + " ,transPrintMap.size()===>  " + IminPrintUtils.transPrintMap.size() + "   exitTransPrint ==>" + IminPrintUtils.exitTransPrint + "  ,exitTransPrintGetByte==> " + IminPrintUtils.exitTransPrintGetByte);
        } else {
            // Chains straight into the next transaction instead of waiting for the run loop; this
            // branch also runs when commitTransPrint is already false.
            printTrans();
        }
    }

    // Delivers a result code to the callback at the head of callbackList, which pairs one callback
    // with each transaction in order. Only code 0 removes the head, so failure codes go to the
    // same callback until it succeeds. A null head is dropped at once on the calling thread,
    // whatever the code.
    private void notifyResult(int code, String msg) {
        Log.d("IminPrintUtils_Buffer", "printTrans() == 111 callbackList.size()==> " + IminPrintUtils.callbackList.size());
        if (IminPrintUtils.callbackList != null && IminPrintUtils.callbackList.size() > 0) {
            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 111 ==> " + IminPrintUtils.callbackList.size() + "   " + (IminPrintUtils.callbackList.get(0) != null));
            if (IminPrintUtils.callbackList.get(0) != null) {                       // 不为空 需要回调
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 222 33==>  " + code + "  ,callbackList.size()  " + IminPrintUtils.callbackList.size());
                        // Checked again because the list can change between posting this runnable
                        // and running it.
                        if (IminPrintUtils.callbackList.size() > 0 && IminPrintUtils.callbackList.get(0) != null) {
                            IminPrintUtils.callbackList.get(0).printResult(code);
                        }
                        if (code == 0 && IminPrintUtils.callbackList.size() > 0) {
                            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 移除 ==> ");
                            IminPrintUtils.callbackList.remove(0);
                        }
                        // Evaluated when the runnable runs, not when it was posted; once the last
                        // transaction is gone, every remaining callback is dropped.
                        if (IminPrintUtils.commitTransPrint && IminPrintUtils.transPrintMap.size() == 0) {
                            IminPrintUtils.callbackList.clear();
                        }
                    }
                });
            } else {    // 为空直接移除不回调
                // The code is discarded here and the next callback in the list becomes the head.
                IminPrintUtils.callbackList.remove(0);
            }
        }
    }

    // Dispatches on the bean type. Types 4 to 14 only change TextRenderer settings and return an
    // empty array; content types build bytes, pass them to sendRawData and return them; types 80
    // to 82 queue a query whose reply goes to the bean's own callback and also return empty.
    // Unlisted types do nothing. In every case the bean then leaves the normal queue and printing
    // is cleared.
    private byte[] convertToBytes(final PrintBean bean) {
        try {
            resultBytes = new byte[0];          // 初始化  避免数据受到污染
            switch (bean.getType()) {
                case 1:
                    // Type 1 sends the renderer's clear bytes.
                    resultBytes = TextRenderer.getInstance().getClearPrintBytes();
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 3:
                    // Type 3 sends the bean's bytes exactly as given.
                    resultBytes = bean.getBytes();
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 4:
                    // Types 4 to 14 leave resultBytes empty, so a transaction appends nothing for
                    // them.
                    TextRenderer.getInstance().setAlignment(bean.getAlignmentMode());
                    break;
                case 5:
                    TextRenderer.getInstance().setTextSize(bean.getLineSpacing());
                    break;
                case 6:
                    TextRenderer.getInstance().setTypeface(bean.getTypeface());
                    break;
                case 7:
                    TextRenderer.getInstance().setFontStyle(bean.getLineSpacing());
                    break;
                case 8:
                    TextRenderer.getInstance().setSpacingMultiplier(bean.getFontScale());
                    break;
                case 9:
                    TextRenderer.getInstance().setBold(bean.isCutPaper());
                    break;
                case 10:
                    TextRenderer.getInstance().setUnderline(bean.isCutPaper());
                    break;
                case 11:
                    TextRenderer.getInstance().setLineSpacing(bean.getFontScale());
                    break;
                case 12:
                    TextRenderer.getInstance().setTextWidth(bean.getLineSpacing());
                    break;
                case 13:
                    TextRenderer.getInstance().setBitmapWidth(bean.getLineSpacing());
                    break;
                case 14:
                    TextRenderer.getInstance().setPaperWidth(bean.getLineSpacing());
                    break;
                case 15:
                    // Types 15 to 17 render text to a bitmap first; bitmap width is then limited
                    // in getBitmapBytes.
                    bitmap = TextRenderer.getInstance().renderColumns(
                            bean.getColTexts(), bean.getColWidths(), bean.getColAligns(), bean.getSize());
                    resultBytes = getBitmapBytes(bitmap);                                           // byte数据转换
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 16:
                    bitmap = TextRenderer.getInstance().renderTextWithMode(bean.getText(), bean.getLineSpacing());
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 17:
                    bitmap = TextRenderer.getInstance().renderTextMode(bean.getText(), bean.getLineSpacing());
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 18:
                    resultBytes = TextRenderer.getInstance().mergeTextBytes(bean.getColTexts());
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 21:
                case 23:
                    // Types 21 and 23 share this path: compressImage runs first, then
                    // getBitmapBytes applies the width limit.
                    bitmap = BmpUtils.compressImage(bean.getBitmap(), 200);
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                /////////////////////////////////////////////////////多位图//////////////////////////////////////////////////////
                case 22:
                case 24:
                    // Each bitmap is converted on its own and appended, so bitmaps producing 100
                    // and 60 bytes yield one 160-byte array sent in a single call; an empty list
                    // sends an empty array.
                    for (int i = 0; i < bean.getBitmaps().size(); i++) {
                        byte[] bytes = getBitmapBytes(BmpUtils.compressImage(bean.getBitmaps().get(i), 200));
                        resultBytes = BytesUtil.byteMerger(resultBytes, bytes);
                    }
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 26:
                    // Type 26 uses BMP encoding and skips the width limit applied by
                    // getBitmapBytes.
                    resultBytes = getBmpBytes(bean.getBitmap());
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 27:
                case 28:
                    // Types 27 and 28 skip compressImage and get only the width limit.
                    resultBytes = getBitmapBytes(bean.getBitmap());
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 29:
                    // Types 29 to 32 render barcodes to a bitmap with the bean's position values
                    // before the same bitmap conversion.
                    bitmap = TextRenderer.getInstance().printBarcode39(bean.getText(), bean.getXPosition(), bean.getYPosition());
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 30:
                    bitmap = TextRenderer.getInstance().printBarcode39Sized(bean.getText(), bean.getXPosition(), bean.getYPosition(), bean.getAlignmentMode());
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 31:
                    bitmap = TextRenderer.getInstance().printBarcodeFormat(bean.getText(), bean.getXPosition(), bean.getYPosition(), bean.getAlignmentMode(), bean.getCopies());
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 32:
                    bitmap = TextRenderer.getInstance().printBarcodeByIndex(bean.getText(), bean.getXPosition(), bean.getYPosition(), bean.getCopies());
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                case 33:
                    resultBytes = getBitmapBytes(bean.getBitmap());
                    // This type goes through sendRawDataAsync instead of sendRawData.
                    TextRenderer.getInstance().sendRawDataAsync(resultBytes);
                    break;
                // 读取打印机返回的数据并回调
                case 80:
                case 81:
                    // The reply is parsed into a string only when it is non-empty; the bean's
                    // callback gets code 0 on success, -1 otherwise, and an empty string when
                    // nothing came back.
                    TextRenderer.getInstance().queueCommand(new byte[4], bean.getBytes(), true, new PrintCallback() {
                        @Override
                        public void printResult(boolean isPrintSuccess, final byte[] results) {
                            String serialNumber = "";
                            if (results != null && results.length > 0) {
                                serialNumber = BytesUtil.readBufferBytesAnalysis(bean.isEnabled(), results);
                            }
                            final String finalSerialNumber = serialNumber;
                            UiThreadHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bean.getCallback().printResult(isPrintSuccess, isPrintSuccess ? 0 : -1, finalSerialNumber);
                                }
                            });
                        }
                    });
                    break;
                case 82:
                    // Same reply handling as 80 and 81, but the parsed string is also stored in
                    // IminPrintUtils.serialNumber before the callback is called.
                    TextRenderer.getInstance().queueCommand(new byte[19], bean.getBytes(), false, new PrintCallback() {
                        @Override
                        public void printResult(boolean isPrintSuccess, final byte[] results) {
                            String serialNumber = "";
                            if (results != null && results.length > 0) {
                                serialNumber = BytesUtil.readBufferBytesAnalysis(bean.isEnabled(), results);
                            }
                            final String finalSerialNumber = serialNumber;
                            UiThreadHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IminPrintUtils.serialNumber = finalSerialNumber;
                                    bean.getCallback().printResult(isPrintSuccess, isPrintSuccess ? 0 : -1, finalSerialNumber);
                                }
                            });
                        }
                    });
                    break;
                case 254:
                    // Type 254 compresses, converts to black and white, then applies the width
                    // limit.
                    bitmap = BmpUtils.compressImage(bean.getBitmap(), 200);
                    bitmap = BmpUtils.getBlackWhiteBitmap(bitmap);
                    resultBytes = getBitmapBytes(bitmap);
                    TextRenderer.getInstance().sendRawData(resultBytes);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // If sendRawData throws after resultBytes was assigned, those bytes are still returned
            // below.
            e.printStackTrace();
        }
        // Outside the try, so the bean leaves the queue and the busy flag clears even when
        // conversion throws. Without this, pollNormalQueue would peek the same bean again.
        // Beans from a transaction are not in this queue, and removing them finds nothing.
        IminPrintUtils.printQueueListNor.remove(bean);
        printing = false;
        return resultBytes;
    }

    // Scales a bitmap down only when it is wider than the renderer's bitmap width, rounding the
    // new width up to a multiple of 8 and keeping the aspect ratio. With a width limit of 380 and
    // a 576 x 200 bitmap: newWidth = (387 / 8) * 8 = 384 and newHeight = 200 * 384 / 576 = 133.
    // Narrower bitmaps pass through unchanged, and a null bitmap throws a NullPointerException.
    private byte[] getBitmapBytes(Bitmap bitmap) {
        int printWidth = TextRenderer.getBitmapWidth();
        LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth " + printWidth + "     " + bitmap.getWidth());
        if (bitmap.getWidth() > printWidth) {
            int newWidth = ((printWidth + 7) / 8) * 8;
            // Multiplying before dividing keeps integer precision; dividing first would give 200 *
            // (384 / 576) = 0.
            int newHeight = bitmap.getHeight() * newWidth / bitmap.getWidth();
            LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth 2  " + printWidth + "     " + bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth 3 " + printWidth + "     " + bitmap.getWidth());
        return BytesUtil.getPixelsByBitmap(bitmap);
    }

    // Encodes through BmpUtils.getBMPByte with no width check.
    private byte[] getBmpBytes(Bitmap bitmap) {
        LogUtils.d(TAG, "------>返回值 getBitmapByte1 3      " + (bitmap.getWidth()));
        return BmpUtils.getBMPByte(bitmap);
    }

    // Leaves the scaling to BitmapBytesUtil, using the same width limit as getBitmapBytes.
    private byte[] getScaledBitmapBytes(Bitmap bitmap) {
        Log.d(TAG, "------>返回值 getBitmapByte2 3      " + (bitmap.getWidth()));
        return BitmapBytesUtil.scaleToBytes(bitmap, TextRenderer.getBitmapWidth());
    }


    @Override
    public void run() {
        // Looper.prepare gives this thread a message queue before the loop starts. Looper.loop is
        // reached only after running turns false or the loop throws; the looper is quit first, so
        // it returns and the thread ends.
        Looper.prepare();
        try {
            // Each pass takes the transaction path while commitTransPrint is set, otherwise the
            // normal queue, so the two paths never run in the same pass.
            while (running) {
                if (IminPrintUtils.commitTransPrint) {
                    pollTrans();
                } else {
                    pollNormalQueue();
                }
                // A 20 ms pause between passes, added to the sleeps inside the poll methods.
                SystemClock.sleep(20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }


    /**
     * 轮询等待事务 导入到消息队列
     */
    public void pollTrans() {
        // This log runs outside the try below, so an exception from it reaches run's catch and
        // ends the loop.
        LogUtils.d(TAG, "printTrans() == 事务开始打印==> " + IminPrintUtils.transIdList.size() + "  isPrinting ==  " + isPrinting + "      " + IminPrintUtils.commitTransPrint + "     " + IminPrintUtils.transPrintMap.size() + "    " + IminPrintUtils.callbackList.size());
        try {
            // A transaction already in flight, marked by isPrinting, makes this pass do nothing.
            if (!isPrinting && IminPrintUtils.commitTransPrint) {     //没有打印
                if (IminPrintUtils.transPrintMap != null && IminPrintUtils.transPrintMap.size() > 0
                        && IminPrintUtils.transIdList != null && IminPrintUtils.transIdList.size() > 0) {
                    // Drops map entries whose id is not in transIdList, so the map size counts
                    // only listed transactions; finishTrans relies on that size reaching 0 to end
                    // transaction mode.
                    Iterator<String> iterator = IminPrintUtils.transPrintMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String next = iterator.next();
                        if (!IminPrintUtils.transIdList.contains(next)) {
                            iterator.remove();
                        }
                    }
                    printTrans();
                } else {
                    // Nothing to print: with an exit requested and no beans left, transaction mode
                    // ends and run's next pass goes back to the normal queue. A map with entries
                    // but an empty id list also lands here and keeps waiting.
                    SystemClock.sleep(100);
                    if (IminPrintUtils.exitTransPrint && IminPrintUtils.transPrintMap.size() == 0) {    //当前宣布直接退出
                        IminPrintUtils.exitTransPrintGetByte = false;
                        IminPrintUtils.commitTransPrint = false;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.d("IminPrintUtils_Buffer", " printTransBuffer ==>    " + e.getMessage());
        }
    }
}
