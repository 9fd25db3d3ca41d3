/*
 * Controls display power through an HTTP API on the local host, port 8080, path
 * /v1/settings/display_state. A GET returns a JSON object whose value field holds the state, and a
 * POST sends the new state in the same shape. Both calls disconnect in finally and catch every
 * exception, logging it, so a failed read reports false and a failed write does nothing. noOp is
 * true when either the brand or the manufacturer equals qbic, ignoring case. The other overrides
 * are empty or return null, 0 or false.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class use to wrap QBic commands and make them accessible to the user.
 *
 */
public class QbicDeviceService extends AndroidDeviceService {

    private static String TAG = "QbicController";

    /**
     * Constructor
     * @param device
     * @param context
     */
    public QbicDeviceService(Device device, Context context) {
        super(device, context);
    }

    @Override
    public boolean noOp() {
        return Build.BRAND.equalsIgnoreCase("qbic") || Build.MANUFACTURER.equalsIgnoreCase("qbic");
    }

    @Override
    public boolean getPowerStatus() {
        // Below API level 29 (Q) no request is made and the display is reported as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        return queryPowerStatus();
    }

    /**
     * result starts false and changes only on HTTP 200 with a body that parses. A connection
     * failure, a non-200 code, invalid JSON or a missing value key all leave it false. The cast
     * needs a JSON boolean: a value such as the string "true" throws ClassCastException, which is
     * caught, so the result is false.
     */
    private boolean queryPowerStatus() {
        boolean result = false;

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://127.0.0.1:8080/v1/settings/display_state");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                StringBuilder sb = new StringBuilder();

                // Lines are joined without separators, which keeps the JSON valid because newlines
                // between tokens are only whitespace.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);

                JSONObject root = new JSONObject(sb.toString());

                result = (Boolean)root.get("value");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to get display state", e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    /**
     * For b = true the body is a JSON object whose single field value is the literal true, spread
     * over three lines. getResponseCode sends the request and waits for the status. Reading the
     * body afterwards only consumes it; its text is never used. An error status makes
     * getInputStream throw, and that is caught and logged at debug level.
     */
    @Override
    public void setPowerStatus(boolean b) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://127.0.0.1:8080/v1/settings/display_state");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write("{\n" +
                            "    \"value\": "+(b ? "true" : "false")+"\n" +
                            "}");
            writer.flush();
            // Closing the writer and stream ends the request body before the response is
            // requested.
            writer.close();
            out.close();

            urlConnection.getResponseCode();

            StringBuilder sb = new StringBuilder();

            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);

        } catch (Exception e) {
            Log.d(TAG, "setFrontLed exception", e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    @Override
    public void reboot() throws Exception {

    }

    @Override
    public void setInput(AVInput avInput) throws Exception {

    }

    @Override
    public AVInput getInput() throws Exception {
        return null;
    }

    @Override
    public int getVolume() throws Exception {
        return 0;
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        return false;
    }

    @Override
    public void setAudioMute(boolean audioMute) throws Exception {

    }

    @Override
    public void setVolume(int i) throws Exception {

    }

    @Override
    public void increaseVolume(int i) throws Exception {

    }

    @Override
    public void decreaseVolume(int i) throws Exception {

    }

    @Override
    public void setChannel(int i) throws IOException {

    }

    @Override
    public void setChannelUp() throws Exception {

    }

    @Override
    public void setChannelDown() throws Exception {

    }

    @Override
    public void pressButton(Button button) throws Exception {

    }

    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        return null;
    }

    @Override
    public void close() throws IOException {

    }
}
