package com.galvedex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Plays the SPI printer: socat links one end of a pseudo-terminal pair at the port's path, and
 * this reads and writes the other end.
 */
public class PtyPrinter implements AutoCloseable {
    private final Process socat;
    private final Path port;
    private final Path farEnd;
    private final FileInputStream in;
    private final FileOutputStream out;
    private final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();

    public PtyPrinter(String portPath) throws IOException, InterruptedException {
        port = Paths.get(portPath);
        farEnd = Files.createTempDirectory("printer").resolve("far-end");
        // A link that a stopped run left behind.
        if (Files.isSymbolicLink(port)) {
            Files.delete(port);
        }
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + farEnd)
                .redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 10000;
        while (!(Files.exists(port) && Files.exists(farEnd)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        in = new FileInputStream(farEnd.toFile());
        out = new FileOutputStream(farEnd.toFile());
    }

    /**
     * Everything that reached the printer so far.
     */
    public byte[] received() {
        try {
            while (in.available() > 0) {
                received.write(in.read());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return received.toByteArray();
    }

    public String port() {
        return port.toString();
    }

    /**
     * The printer sends these bytes.
     */
    public void send(byte... bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        in.close();
        out.close();
        socat.destroy();
        Files.deleteIfExists(port);
        Files.deleteIfExists(farEnd);
    }
}
