package com.galvedex.print.job;

/**
 * Element type of the pending item lists. It holds nothing.
 */
public class PrintItem {
}
