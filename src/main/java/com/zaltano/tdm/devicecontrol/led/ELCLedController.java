/*
 * Sets a status LED through native calls. Every change opens with seekstart, sets the red, green
 * and blue levels with ledseek and closes with seekstop. Levels used are only 0x0 or 0xf, so off,
 * red, green and yellow are the only results.
 */
package com.zaltano.tdm.devicecontrol.led;

import com.example.elcapi.jnielc;

public class ELCLedController implements LedController {

    private static final int ElcSeekRed = 0xa1;
    private static final int ElcSeekGreen = 0xa2;
    private static final int ElcSeekBlue = 0xa3;

    private static ELCLedController instance = null;

    public static ELCLedController getInstance() {
        if(instance == null) instance = new ELCLedController();
        return instance;
    }

    private ELCLedController() {}

    /**
     * The three checks are independent and run in order, so a later match overwrites an earlier
     * one. (255, 255, 0) sets red, then green, then yellow, and ends yellow. (100, 30, 0) matches
     * none and leaves the LED as it was. Blue is never read.
     */
    @Override
    public void setColor(int r, int g, int b) throws UnsupportedOperationException {
        // brightness per channel (0x0..0xf)
        // red
        if (r > 200) {
            jnielc.seekstart();
            jnielc.ledseek(ElcSeekGreen, 0x0);
            jnielc.ledseek(ElcSeekRed, 0xf);
            jnielc.ledseek(ElcSeekBlue, 0x0);
            jnielc.seekstop();
        }
        // green
        if (g > 200) {
            jnielc.seekstart();
            jnielc.ledseek(ElcSeekGreen, 0xf);
            jnielc.ledseek(ElcSeekRed, 0x0);
            jnielc.ledseek(ElcSeekBlue, 0x0);
            jnielc.seekstop();
        }
        // yellow
        if (r > 50 && g > 50) {
            jnielc.seekstart();
            jnielc.ledseek(ElcSeekGreen, 0xf);
            jnielc.ledseek(ElcSeekRed, 0xf);
            jnielc.ledseek(ElcSeekBlue, 0x0);
            jnielc.seekstop();
        }
    }

    @Override
    public void setGreen() {
        jnielc.seekstart();
        jnielc.ledseek(ElcSeekGreen, 0xf);
        jnielc.ledseek(ElcSeekRed, 0x0);
        jnielc.ledseek(ElcSeekBlue, 0x0);
        jnielc.seekstop();
    }

    @Override
    public void setRed() {
        jnielc.seekstart();
        jnielc.ledseek(ElcSeekRed, 0xf);
        jnielc.ledseek(ElcSeekGreen, 0x0);
        jnielc.ledseek(ElcSeekBlue, 0x0);
        jnielc.seekstop();
    }

    @Override
    public void turnOff() {
        jnielc.seekstart();
        jnielc.ledseek(ElcSeekGreen, 0x0);
        jnielc.ledseek(ElcSeekRed, 0x0);
        jnielc.ledseek(ElcSeekBlue, 0x0);
        jnielc.seekstop();
    }

    @Override
    public boolean supportsFullColor() {
        return false;
    }
}
