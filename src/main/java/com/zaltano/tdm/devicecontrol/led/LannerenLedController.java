/*
 * Maps the LedController calls onto the vendor SurroundLight API, which offers only fixed red,
 * green and off settings, so it refuses arbitrary RGB values.
 */
package com.zaltano.tdm.devicecontrol.led;

import android.content.Context;

import tech.lanneren.system.lib.SurroundLight;

public class LannerenLedController implements LedController {

    private final SurroundLight surroundLight;

    public LannerenLedController(Context context) {
        surroundLight = new SurroundLight(context);
    }

    @Override public boolean supportsFullColor() {
        return false;
    }

    /**
     * Always throws, which matches supportsFullColor returning false; callers should check that
     * flag before asking for an RGB value.
     */
    @Override public void setColor(int r, int g, int b) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override public void setRed() {
        surroundLight.setColor(SurroundLight.RED);
    }

    @Override public void setGreen() {
        surroundLight.setColor(SurroundLight.GREEN);
    }

    @Override public void turnOff() {
        surroundLight.setColor(SurroundLight.OFF);
    }
}
