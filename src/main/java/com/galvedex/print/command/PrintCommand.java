/*
 * Serves as the base for printer commands: each subclass supplies its bytes through toBytes, and
 * toString renders them with ByteFormatter. The class also holds a reply listener and a send
 * timeout, and offers static helpers that flatten a Vector of bytes and parse "key:value;" replies
 * into a map.
 */
package com.galvedex.print.command;

import com.galvedex.print.callback.BytesQueue;
import com.galvedex.print.util.ByteFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class PrintCommand  {
    public BytesQueue<byte[]> listener;
    /**
     * Starts at 500; setTimeout leaves it unchanged for zero or negative input.
     */
    public int timeout = 500;

    public BytesQueue<byte[]> getListener() {
        return listener;
    }

    public void setListener(BytesQueue<byte[]> listener) {
        this.listener = listener;
    }

    public abstract byte[] toBytes();

    /**
     * A null or empty vector gives a zero-length array, never null; otherwise the bytes are
     * unboxed into a new array one by one.
     */
    public byte[] toByteArray(Vector<Byte> vector) {
        if (vector != null && vector.size() >= 1) {
            byte[] bytes = new byte[vector.size()];

            for(int i = 0; i < vector.size(); ++i) {
                bytes[i] = vector.get(i);
            }

            return bytes;
        } else {
            return new byte[0];
        }
    }

    @Override
    public String toString(){
        return ByteFormatter.format(toBytes());
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        if (timeout >0) {
            this.timeout = timeout;
        }

    }

    /**
     * parse the string to get params.
     * format: "a:b;c:d;"
     * @param data the data to be parsed.
     * @return the key/value pairs, or null if data is null or empty
     */
    public static Map<String, String> parseParams(byte[] data) {
        if (data == null || data.length < 1) {
            return null;
        }
        Map<String, String> pairMap = new HashMap<String, String>();
        // Example: "a:b;c:d;" gives {a=b, c=d}; an entry with no colon such as "x" is skipped,
        // "a:b:c" keeps only a to b, and a repeated key keeps its last value. The bytes are
        // decoded with the platform default charset.
        String[] pairs = new String(data).split(";");
        for (String pair : pairs) {
            if (pair.isEmpty()) {
                continue;
            }

            String[] info = pair.split(":");
            if (info.length < 2) {
                continue;
            }

            pairMap.put(info[0], info[1]);
        }

        return pairMap;
    }

}
