/*
 * Stand-in for android.serialport.SerialPort, an outside serial-port library that no registry
 * here serves. It opens the device file for reading and writing and hands out its streams; baud
 * rate and flags are not applied (a pseudo-terminal, which plays the printer in the tests, has
 * none to set).
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("cannot read and write " + device);
        }
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
