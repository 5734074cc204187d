package com.galvedex.printerlib.util;

/**
 * Starts each worker of the SDK on a thread of its own, named after the worker.
 */
public class ThreadPoolManager {
    public static ThreadPoolManager instance;

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    public void execute(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // A worker may still be polling when the app ends, so it must not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
