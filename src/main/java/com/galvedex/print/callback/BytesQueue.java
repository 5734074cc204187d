package com.galvedex.print.callback;

/**
 * Listener type of a PrintCommand. It declares nothing.
 */
public interface BytesQueue<T> {
}
