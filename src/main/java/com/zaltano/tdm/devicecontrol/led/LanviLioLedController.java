/*
 * Satisfies LedController without touching any hardware; it reports full colour as unsupported,
 * yet setColor returns quietly instead of throwing as the other limited controllers do.
 */
package com.zaltano.tdm.devicecontrol.led;

public class LanviLioLedController implements LedController {

    @Override public boolean supportsFullColor() {
        return false;
    }

    @Override public void setRed() {

    }

    @Override public void setColor(int r, int g, int b) throws UnsupportedOperationException {

    }
    @Override public void setGreen() {

    }

    @Override public void turnOff() {

    }
}
