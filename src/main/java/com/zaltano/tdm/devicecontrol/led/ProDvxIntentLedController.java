/*
 * Drives the LED by broadcasting an intent that carries one packed colour integer; setRed,
 * setGreen and turnOff pass fixed RGB triples through setColor.
 */
package com.zaltano.tdm.devicecontrol.led;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class ProDvxIntentLedController implements LedController {

    /**
     * Held weakly so the controller does not keep the Context alive; once the Context is
     * collected, broadcasts are skipped silently.
     */
    private final WeakReference<Context> contextRef;

    public ProDvxIntentLedController(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override public boolean supportsFullColor() {
        return true;
    }

    @Override public void setColor(int r, int g, int b) throws UnsupportedOperationException {
        // Packs a constant 0x50 top byte, then red, green and blue one byte each, so setRed yields
        // 0x50FF0000; the 0xFF masks keep only the low 8 bits, so 256 becomes 0.
        int color = 0;
        color = (color | 0x50000000);
        color = (color | ((r & 0xFF) << 16));
        color = (color | ((g & 0xFF) << 8));
        color = (color | (b & 0xFF));

        Intent serviceIntent = new Intent("action.CHANGE_LED_COLOR");
        serviceIntent.putExtra("color", color);
        Context context = contextRef.get();
        if (context != null) {
            context.sendBroadcast(serviceIntent);
        }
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
}
