/*
 * Sends colours to the LED through ProDvxLedUart, which builds a payload from the RGB values and
 * transmits it; this class only chooses the values. Red, green and off are the triples (255,0,0),
 * (0,255,0) and (0,0,0).
 */
package com.zaltano.tdm.devicecontrol.led;

import android_serialport_api.SerialPort;

import com.zaltano.tdm.devicecontrol.led.prodvx.ProDvxLedUart;

public class ProDvxUartLedController implements LedController {

    private static ProDvxUartLedController instance = null;
    private static final Object lock = new Object();
    private SerialPort ttyS1;

    /**
     * Lazily creates the shared instance on first use.
     */
    public static ProDvxUartLedController getInstance() {
        if (instance == null) {
            instance = new ProDvxUartLedController();
        }

        return instance;
    }

    private ProDvxUartLedController() {
    }

    @Override public boolean supportsFullColor() {
        return true;
    }

    @Override public void setColor(int r, int g, int b) throws UnsupportedOperationException {
        ProDvxLedUart.send(ProDvxLedUart.colorPayload(r, g, b));
    }

    @Override public void setRed() {
        setColor(255, 0, 0);
    }

    @Override public void setGreen() {
        setColor(0, 255, 0);
    }

    @Override public void turnOff() {
        setColor(0, 0, 0);
    }
}
