/*
 * Sends status LED colours as a binary frame to a local TCP service. Public calls queue a
 * SetColorTask on one single-thread executor created by the constructor, so sends run in order off
 * the caller's thread. Each task calls setColorDirectly on the singleton, which skips values equal
 * to the static cache, then opens a socket, writes a nine-byte frame, reads one reply and closes.
 * After shutdown, further submits throw RejectedExecutionException.
 */
package com.zaltano.tdm.devicecontrol.led;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhilipsTabletLedController implements LedController {

    private static final String ip = "127.0.0.1";
    private static final int port = 5000;
    /**
     * Assigned in the private constructor, so it exists once getInstance has run.
     */
    private static ExecutorService executorService;
    private static PhilipsTabletLedController instance = null;

    public static PhilipsTabletLedController getInstance() {
        if(instance == null) {
            instance = new PhilipsTabletLedController();
        }
        return instance;
    }

    public static void shutdown() {
        executorService.shutdown();
    }

    private PhilipsTabletLedController() {
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void setColor(int r, int g, int b) {
        // In the frame, any brightness above 0 becomes state 1, so this value only switches the
        // LED on or off.
        setColor(r, g, b, 1);
    }

    @Override
    public void setRed() {
        executorService.submit(new SetColorTask(new Color(255, 0, 0, 1)));
    }

    @Override
    public void turnOff() {
        // Goes through setColor with brightness 1, so the frame sent is black with state 1, not
        // state 0.
        setColor(0, 0, 0);
    }

    @Override
    public void setGreen() {
        executorService.submit(new SetColorTask(new Color(0, 255, 0, 1)));
    }

    public void setColor(int r, int g, int b, int brightness) {
        executorService.submit(new SetColorTask(new Color(r, g, b, brightness)));
    }

    /**
     * Skips the send when colour and brightness match the last request. There is no time-based
     * resend. The cache is updated before connecting; a failed send clears its state, so the next
     * request for the same values is sent again.
     */
    private void setColorDirectly(int r, int g, int b, int brightness) {
        if ((currentR != r) || (currentG != g) || (currentB != b) || (currentState != brightness)) {
            Log.i("TEOSLOGGING", String.format("Philips tablet status LED to colour (%d, %d, %d, %d).", r, g, b, brightness));
            currentR = r;
            currentG = g;
            currentB = b;

            currentState = brightness;
            Socket s = null;
            try {
                s = new Socket(ip, port);
                // A service that never answers gives up the read after 1 s.
                s.setSoTimeout(1000);
                OutputStream out = s.getOutputStream();

                int state = currentState > 0 ? 1 : 0;
                // XOR of a fixed value with the state and the three channels; the cast to byte
                // keeps only the low byte. Full red with state 1 gives 0xFFFFFFFB ^ 1 ^ 0xFF =
                // 0xFFFFFF05, so the byte 0x05 is sent.
                int checksum = 0xFFFFFFFB ^ state ^ (int) currentR ^ (int) currentG ^ (int) currentB;
                byte[] ledCommand = {(byte) 0x9, (byte) 0x1, (byte) 0x0, (byte) 0xF3, (byte) state, (byte) currentR, (byte) currentG, (byte) currentB, (byte) checksum};
                out.write(ledCommand);

                InputStream in = s.getInputStream();
                byte[] inByte = new byte[1024];
                // The read waits up to the 1 s timeout. A timeout, or an end of stream that
                // returns -1 and makes the String constructor throw, goes to the catch block.
                int count = in.read(inByte);
                String result = new String(inByte, 0, count);

                out.flush();
                //Close the streams
                out.close();
                in.close();
                // Close the socket
                s.close();
            } catch (Exception e) {
                Log.e("TEOSLOGGING", "Philips tablet led Controller could not connect to LED service on (set color)");
                // NaN compares unequal to every int, so the next request is always sent, even for
                // the same colour.
                currentState = Float.NaN;
                if (s != null && !s.isClosed()) {
                    try {
                        s.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean supportsFullColor() {
        return true;
    }

    private static class SetColorTask implements Runnable {
        private final Color color;

        public SetColorTask(Color color) {
            this.color = color;
        }

        @Override
        public void run() {
            PhilipsTabletLedController.getInstance().setColorDirectly(color.r, color.g, color.b, color.state);
        }
    }

    /**
     * Shared colour cache. It starts as white, switched on.
     */
    private static float currentR = 255;
    private static float currentG = 255;
    private static float currentB = 255;
    private static float currentState = 1f;

    private static class Color {
        int r;
        int g;
        int b;
        int state;
        Color(int r, int g, int b, int state) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.state = state;
        }
    }
}
