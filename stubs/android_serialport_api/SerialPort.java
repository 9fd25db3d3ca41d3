package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the serial port library, whose native part can't load here: it opens the port's
 * file for writing and ignores the line settings.
 */
public class SerialPort {

    private final FileOutputStream out;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        out = new FileOutputStream(device);
    }

    public FileOutputStream getFileOutputStream() {
        return out;
    }

    public void close() throws IOException {
        out.close();
    }
}
