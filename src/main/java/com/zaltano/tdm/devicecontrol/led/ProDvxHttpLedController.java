/*
 * Controls the device's LEDs, and also reboot, sleep and wake, through GET requests to a local
 * HTTP API. Each action builds a URL from the command name, the token query parameter and any
 * extra parameters, and hands it to sendCommand. sendCommand returns true only for an HTTP 200
 * reply. The LedController methods discard that result.
 */
package com.zaltano.tdm.devicecontrol.led;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class ProDvxHttpLedController implements LedController {

    private static ProDvxHttpLedController instance = null;

    public static ProDvxHttpLedController getInstance() {
        if(instance == null) {
            instance = new ProDvxHttpLedController();
        }
        return instance;
    }

    public static boolean reboot() {
        return sendCommand("rebootDevice", "");
    }

    public static boolean sleepDevice() {
        return sendCommand("sleepDevice", "");
    }

    public static boolean wakeupDevice() {
        return sendCommand("wakeupDevice", "");
    }

    public static boolean turnOffLights() {
        return sendCommand("setAllLedsOff", "");
    }

    public static boolean setLights(int r, int g, int b) {
        // The first value in lrgb is always 255, followed by the three channels. setLights(255,
        // 128, 0) appends "&lrgb=255,255,128,0".
        return sendCommand("setAllLeds", "&lrgb=255," + String.valueOf(r) + "," + String.valueOf(g) + "," + String.valueOf(b));
    }

    private ProDvxHttpLedController() {

    }

    /**
     * Blocks the caller's thread for up to about one second to connect plus one second to read.
     * Any exception is logged and yields false.
     */
    private static boolean sendCommand(String command, String parameters) {
        HttpURLConnection c = null;
        try {
            String urlString = "http://127.0.0.1:3535/v1/"+command+"?token="+token+parameters;
            URL u = new URL(urlString);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            // Set a specific timeout to avoid waiting too long for the connection.
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // error
                return false;
            } else {
                return true;
            }
        } catch (Exception e){
            Log.e("TEOSCONTROL", "APPC10XPLController", e);
        }
        finally {
            // Runs on every path, including the returns inside the try block.
            if (c != null) {
                c.disconnect();
            }
        }
        return false;
    }

    private static final String token = "YOUR_PRODVX_API_TOKEN";

    @Override
    public void setColor(int r, int g, int b) {
        setLights(r, g, b);
    }

    @Override
    public void setGreen() {
        setLights(0, 255, 0);
    }

    @Override
    public void setRed() {
        setLights(255, 0, 0);
    }

    @Override
    public void turnOff() {
        turnOffLights();
    }

    @Override
    public boolean supportsFullColor() {
        return true;
    }
}
