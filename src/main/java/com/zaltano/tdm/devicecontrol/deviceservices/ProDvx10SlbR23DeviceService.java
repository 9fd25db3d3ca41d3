/*
 * Drives an Android device through an HTTP service on the local loopback address, port 3535, with
 * a token in the query string. Power and reboot map to the sleepDevice, wakeupDevice and
 * rebootDevice endpoints through SendCommand, which reports success only for HTTP 200. noOp tests
 * the build model string. The remaining queries return fixed values (null, false or 0), and the
 * other setters, pressButton and close do nothing.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class ProDvx10SlbR23DeviceService extends AndroidDeviceService {

    private static String Token = "YOUR_API_TOKEN";

    public ProDvx10SlbR23DeviceService(Device device, Context context) {
        super(device, context);
    }

    @Override
    public boolean noOp() {
        // True only when the lower-cased model contains both 'appc-' and 'r23'.
        return Build.MODEL.toLowerCase().contains("appc-") && Build.MODEL.toLowerCase().contains("r23");
    }

    public static boolean Reboot() {
        return SendCommand("rebootDevice", "");
    }

    public static boolean SleepDevice() {
        return SendCommand("sleepDevice", "");
    }

    public static boolean WakeupDevice() {
        return SendCommand("wakeupDevice", "");
    }

    @Override
    public void setPowerStatus(boolean on) {
        // The boolean from the command is dropped, so a failed request is not reported to the
        // caller.
        if (on)
            WakeupDevice();
        else
            SleepDevice();
    }

    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        // Returns null rather than a list, so callers must check for null.
        return null;
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        return false;
    }

    @Override
    public AVInput getInput() throws Exception {
        return null;
    }

    @Override
    public int getVolume() throws Exception {
        return 0;
    }

    private static boolean SendCommand(String command, String parameters) {
        HttpURLConnection urlConnection = null;
        try {
            boolean success = false;

            // parameters is appended right after the token, so it must begin with '&'; every
            // caller passes "".
            URL url = new URL("http://127.0.0.1:3535/v1/" + command + "?token=" + Token + parameters);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // One-second connect and read timeouts keep a missing local service from blocking for
            // long.
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 counts as failure. Exceptions, timeouts included, are
            // logged and also return false.
            if (responseCode == 200)
                success = true;
            return success;

        } catch (Exception e) {
            Log.e("DeviceControl", "APPC10XPLController", e);
            return false;
        } finally {
            // disconnect runs on every path, so the connection is released even when
            // getResponseCode throws.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public void reboot() throws Exception {
        // The result is ignored, so a failed reboot request does not throw.
        Reboot();
    }

    @Override
    public void setInput(AVInput input) throws  Exception{

    }

    @Override
    public void setAudioMute(boolean on) throws  Exception{

    }

    @Override
    public void setVolume(int volume) throws  Exception{

    }


    @Override
    public void increaseVolume(int amount) throws  Exception{

    }

    @Override
    public void decreaseVolume(int amount) throws  Exception{

    }

    @Override
    public void setChannel(int channel) throws  IOException{

    }

    @Override
    public void setChannelUp() throws Exception{

    }

    @Override
    public void setChannelDown() throws Exception{

    }

    @Override
    public void pressButton(Button button) throws Exception{

    }

    @Override
    public void close() throws IOException {

    }
}
