/*
 * Holds a log tag and two callback interfaces taking a long and an Object.
 */
package com.galvedex.print.status;

public class TimerPoller {
    public static final String TAG = "TimerPoller";

    public interface TimeCallback{
        void doNext(long dt);
    }

    public interface ObjectCallback{
        void doNext(Object result);
    }
}
