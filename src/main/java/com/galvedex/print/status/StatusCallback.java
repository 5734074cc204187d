/*
 * Carries a USB read result; USBReadThread passes null as the third argument.
 */
package com.galvedex.print.status;

public interface StatusCallback {
    void statusCallback(boolean isSuccess, byte[] data, byte[] date);
}
