/*
 * Operations each status LED backend implements; callers can check supportsFullColor before
 * relying on setColor.
 */
package com.zaltano.tdm.devicecontrol.led;

public interface LedController {
    void setColor(int r, int g, int b) throws UnsupportedOperationException;
    void setGreen();
    void setRed();
    void turnOff();
    boolean supportsFullColor();
}
