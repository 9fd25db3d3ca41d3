/*
 * Sets a full-colour LED by writing decimal brightness strings to the red, green and blue sysfs
 * nodes in that order. Each write opens the file in append mode, writes and closes it. A failed
 * write is printed and does not stop the remaining channels.
 */
package com.zaltano.tdm.devicecontrol.led;

import java.io.File;
import java.io.FileOutputStream;

public class ProDvxGpioLedController implements LedController {

    private final String LED_R = "/sys/class/leds/ledR/brightness";
    private final String LED_G = "/sys/class/leds/ledG/brightness";
    private final String LED_B = "/sys/class/leds/ledB/brightness";
    private final String LED_PWR = "/sys/class/leds/led_pwr/brightness";

    @Override
    public void setColor(int r, int g, int b) throws UnsupportedOperationException {
        // Values are written as given, without clamping. setColor(0, 255, 0) writes "0", "255" and
        // "0".
        writeValue(LED_R, Integer.toString(r));
        writeValue(LED_G, Integer.toString(g));
        writeValue(LED_B, Integer.toString(b));
    }

    @Override
    public void setGreen() {
        setColor(0, 255, 0);
    }

    @Override
    public void setRed() {
        setColor(255, 0, 0);
    }

    @Override
    public void turnOff() {
        setColor(0, 0, 0);
    }

    private void writeValue(String path, String value) {
        File file = new File(path);
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(value.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean supportsFullColor() {
        return true;
    }
}
