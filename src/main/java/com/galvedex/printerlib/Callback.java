/*
 * Delivers one int status code to whoever registered this callback.
 */
package com.galvedex.printerlib;

public interface Callback {
    void callback(int status);
}
