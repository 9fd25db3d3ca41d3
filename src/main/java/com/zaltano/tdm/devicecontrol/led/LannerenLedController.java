package com.zaltano.tdm.devicecontrol.led;

import android.content.Context;

import tech.lanneren.system.lib.SurroundLight;

/**
 * setRed passes 1, setGreen 2 and turnOff 0. setColor throws, so these three are the only
 * reachable states.
 */
public class LannerenLedController implements LedController {

    private final SurroundLight surroundLight;

    public LannerenLedController(Context context) {
        surroundLight = new SurroundLight(context);
    }

    @Override public boolean supportsFullColor() {
        return false;
    }

    @Override public void setColor(int r, int g, int b) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override public void setRed() {
        surroundLight.setColor(1);
    }

    @Override public void setGreen() {
        surroundLight.setColor(2);
    }

    @Override public void turnOff() {
        surroundLight.setColor(0);
    }
}
