package com.galvedex.print.status;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main looper.
 */
public class UiThreadHelper {
    /**
     * Always queued, even when called on the main thread.
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs at once when already on the main thread, otherwise queued.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
