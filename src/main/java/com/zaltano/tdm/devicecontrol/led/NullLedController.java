/*
 * No-op backend returned for unrecognised devices: every action does nothing, and
 * supportsFullColor reports false.
 */
package com.zaltano.tdm.devicecontrol.led;

public class NullLedController implements LedController{
    @Override
    public void setColor(int r, int g, int b) throws UnsupportedOperationException { }

    @Override
    public void setGreen() { }

    @Override
    public void setRed() { }

    @Override
    public void turnOff() { }

    @Override
    public boolean supportsFullColor() {
        return false;
    }
}
