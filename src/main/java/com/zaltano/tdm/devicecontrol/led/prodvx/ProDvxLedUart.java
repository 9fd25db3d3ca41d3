/*
 * Builds fixed-size frames that colour 52 LEDs and writes them to a serial port. Each builder
 * starts from basePayload and fills one four-byte slot per LED. send then opens the port, writes
 * one frame and closes it again, one caller at a time.
 */
package com.zaltano.tdm.devicecontrol.led.prodvx;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProDvxLedUart {
    /**
     * Serialises send so that two frames never interleave on the shared port.
     */
    private static final Object lock = new Object();

    public static final int numLeds = 52;

    public static byte[] basePayload() {
        // The 211 bytes hold two header bytes, 52 slots of four bytes at indexes 2 to 209, and a
        // trailer at 210.
        byte[] payload = new byte[211];
        payload[0] = (byte)0x55;
        payload[1] = (byte)0xAA;
        payload[210] = (byte)0x88;
        return payload;
    }

    public static byte[] colorPayload(int r, int g, int b) {
        byte[] payload = basePayload();
        for (int i = 0; i < numLeds; i++) {
            // Slot i starts at i*4+2 and holds 0xf4, then blue, red and green, so for i = 51 that
            // is bytes 206 to 209. Only the low eight bits of each component survive the cast.
            payload[i * 4 + 2] = (byte)0xf4;
            payload[i * 4 + 4] = (byte)r;
            payload[i * 4 + 5] = (byte)g;
            payload[i * 4 + 3] = (byte)b;
        }
        return payload;
    }

    public static byte[] pridePayload(int offset) {
        return stripeColorPayload(new Color[]{
            new Color(255, 0, 0), new Color(255, 0, 0),
            new Color(255, 127, 0), new Color(255, 127, 0),
            new Color(255, 255, 0), new Color(255, 255, 0),
            new Color(0, 255, 0), new Color(0, 255, 0),
            new Color(0, 0, 255), new Color(0, 0, 255),
            new Color(255, 0, 255), new Color(255, 0, 255)
        }, offset);
    }

    public static byte[] spreadColorPayload(Color[] colors, int offset) {
        byte[] payload = basePayload();
        for (int i = 0; i < numLeds; i++) {
            // Splits the LEDs into equal runs: with 4 colours and offset 0, LEDs 0 to 12 take
            // colour 0 and LEDs 13 to 25 take colour 1. The offset rotates the runs.
            Color current = colors[(((i + offset) % numLeds) * colors.length) / numLeds];
            payload[i * 4 + 2] = (byte)0xf4;
            payload[i * 4 + 4] = (byte)current.r;
            payload[i * 4 + 5] = (byte)current.g;
            payload[i * 4 + 3] = (byte)current.b;
        }
        return payload;
    }

    public static byte[] stripeColorPayload(Color[] colors, int offset) {
        byte[] payload = basePayload();
        // Cycles one colour per LED, starting at offset modulo the count. With 3 colours and
        // offset 4 the start is index 1, giving 1, 2, 0, 1 and so on. pridePayload lists each
        // colour twice, so its stripes are two LEDs wide.
        int currentExtra = offset % colors.length;
        for (int i = 0; i < numLeds; i++) {
            Color current = colors[currentExtra];
            payload[i * 4 + 2] = (byte)0xf4;
            payload[i * 4 + 4] = (byte)current.r;
            payload[i * 4 + 5] = (byte)current.g;
            payload[i * 4 + 3] = (byte)current.b;
            currentExtra = (currentExtra + 1) % colors.length;
        }
        return payload;
    }

    public static void send(byte[] payload) {
        synchronized(lock) {
            try {
               // The port is opened for each frame at 115200 baud and is closed in finally even
               // when the write fails.
               SerialPort port = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
               try {
                   FileOutputStream fos = port.getFileOutputStream();
                   fos.write(payload);
                   fos.flush();
                   fos.close();
               } finally {
                   port.close();
               }

            } catch (IOException e) {
               throw new RuntimeException(e);
            }
        }
    }

    public static class Color {
        final int r;
        final int g;
        final int b;
        public Color(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }
    }

}
