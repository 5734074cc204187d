/*
 * Host stand-in for android.os.SystemClock under Robolectric: its sleep really waits, as on a
 * device, so the SDK's polling threads keep their pace instead of spinning on Robolectric's fake
 * clock, which it still moves on. Like the real sleep, an interrupt doesn't cut it short and is
 * set again afterwards.
 */
package com.galvedex.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        boolean interrupted = false;
        long left;
        while ((left = end - System.nanoTime()) > 0) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
