/*
 * Switches two single-colour LEDs by writing brightness values straight into their sysfs files, so
 * each colour comes from lighting one LED and darkening the other. The one shared instance comes
 * from getInstance. Two sets of file paths exist, and each colour method picks one set by calling
 * IsGreater23.
 */
package com.zaltano.tdm.devicecontrol.led;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class ProDvxRootShellLedController implements LedController {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static ProDvxRootShellLedController instance = null;

    public static ProDvxRootShellLedController getInstance() {
        if (instance == null) {
            instance = new ProDvxRootShellLedController();
        }

        return instance;
    }

    private static final String TURN_ON = "echo 255 > ";
    private static final String TURN_OFF = "echo 0 > ";

    /**
     * These paths are used while IsGreater23 returns true; the LED_RED and LED_GREEN pair below is
     * used otherwise.
     */
    public static final String LED_RED_23 = "/sys/class/leds/sys-led-red/brightness";
    public static final String LED_GREEN_23 = "/sys/class/leds/sys-led-green/brightness";

    public static final String LED_RED = "/sys/class/leds/led-front-red/brightness";
    public static final String LED_GREEN = "/sys/class/leds/led-front-green/brightness";

    private ProDvxRootShellLedController() {
    }

    @Override public boolean supportsFullColor() {
        return false;
    }

    @Override public void setColor(int r, int g, int b) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        /**
         * Writes the text 255 to the given file, and any path is accepted, not only the constants
         * here.
         */
        public void turnOn(String path) {
        writeBrightness(path, "255");
    }

    public void turnOff(String path) {
        writeBrightness(path, "0");
    }

    private static boolean runRootCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());

            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.exitValue();
                }
            } catch (IllegalThreadStateException ex) {
                if (process != null) {
                    process.destroy();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Opens with append set to false, so the value replaces the file's content. Any exception is
     * printed and swallowed, which leaves the LED as it was and gives the caller no sign of the
     * failure.
     */
    private void writeBrightness(String path, String brightness) {
        try {
            FileOutputStream fos = new FileOutputStream(path, false);
            fos.write(brightness.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Red is written before green is cleared; the two writes are independent, so if one fails the
     * other still happens.
     */
    @Override public void setRed() {
        if (IsGreater23()) {
            turnOn(LED_RED_23);
            turnOff(LED_GREEN_23);
        } else {
            turnOn(LED_RED);
            turnOff(LED_GREEN);
        }
    }

    @Override public void setGreen() {
        if (IsGreater23()) {
            turnOn(LED_GREEN_23);
            turnOff(LED_RED_23);
        } else {
            turnOn(LED_GREEN);
            turnOff(LED_RED);
        }
    }

    /**
     * Clears both LEDs of the chosen pair; a failed write on one does not stop the other.
     */
    @Override public void turnOff() {
        if (IsGreater23()) {
            turnOff(LED_RED_23);
            turnOff(LED_GREEN_23);
        } else {
            turnOff(LED_RED);
            turnOff(LED_GREEN);
        }
    }

    public boolean IsGreater23() {
        return true;
    }
}
