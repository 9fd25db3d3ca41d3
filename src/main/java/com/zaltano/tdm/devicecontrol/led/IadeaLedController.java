/*
 * Sets a full-colour status LED by posting form data to a local HTTP service. Each public call
 * wraps the colour in a Color and starts a SetColorTask, whose doInBackground calls
 * setColorDirectly on the singleton off the caller's thread. That method fetches a token on first
 * use, skips the post when the colour matches the static cache and the last send is under a minute
 * old, and otherwise posts the colour with a bearer header. The token, the cache and lastSet are
 * shared by every task.
 */
package com.zaltano.tdm.devicecontrol.led;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class IadeaLedController implements LedController {

    /**
     * Base address; the light endpoint and the token endpoint are both appended to it.
     */
    private static final String url = "http://127.0.0.1:8080/v2/";
    private static IadeaLedController instance = null;

    /**
     * Null until getOauthToken stores a token, and set back to null after a 401 reply.
     */
    private String token = null;
    /**
     * Epoch seconds of the last sent update. Starting at 0 means the first call always sends, even
     * for white at brightness 1, which matches the initial cache.
     */
    private long lastSet = 0;

    public static IadeaLedController getInstance() {
        if(instance == null) instance = new IadeaLedController();
        return instance;
    }

    private IadeaLedController() {}

    @Override
    public void setColor(int r, int g, int b) {
        setColor(r, g, b, 1f);
    }

    @Override
    public void setRed() {
        // On current Android versions, execute runs these tasks one at a time in submission order
        // on a shared background thread.
        new SetColorTask().execute(new Color(255, 0, 0, 1f));
    }

    @Override
    public void setGreen() {
        new SetColorTask().execute(new Color(0, 255, 0, 1f));
    }

    private void setColor(int r, int g, int b, float brightness) {
        new SetColorTask().execute(new Color(r, g, b, brightness));
    }

    @Override
    public void turnOff() {
        // Black at brightness 0 differs from the initial cache, so the first turnOff is always
        // sent.
        setColor(0, 0, 0, 0);
    }

    /**
     * Runs on a background thread. The token is fetched lazily. If that fetch fails, or the
     * service rejects the token, token is null and the fetch is tried again on the next call.
     */
    private void setColorDirectly(int r, int g, int b, float brightness) {
        if (token == null) {
            getOauthToken();
        }

        long currentSeconds = System.currentTimeMillis() / 1000;
        // Only send when the colour changed or the last update is older than a minute
        if ((currentR != r) || (currentG != g) || (currentB != b) || (currentBrightness != brightness) || (currentSeconds > (lastSet + 60))) {
            Log.i("TDMLOGGING", String.format("Setting status LED to colour (%d, %d, %d, %.2f).", r, g, b, brightness));
            // The cache and lastSet are updated before the post. A failed post for a colour is
            // therefore not retried for that same colour until 60 seconds pass. The cache holds
            // the values before clamping, so r = 300 is stored as 300.
            lastSet = currentSeconds;
            currentR = r;
            currentG = g;
            currentB = b;
            currentBrightness = brightness;
            StringBuilder params = new StringBuilder();
            params.append("name=frame");
            params.append("&brightness=");
            params.append(brightness);
            params.append("&color=");
            // clamp each channel to 0..255
            r = Math.min(r, 255);
            r = Math.max(r, 0);
            g = Math.min(g, 255);
            g = Math.max(g, 0);
            b = Math.min(b, 255);
            b = Math.max(b, 0);
            // Example: (255, 128, 0) at brightness 1 gives the body
            // "name=frame&brightness=1.0&color=#FF8000".
            params.append(String.format("#%02X%02X%02X", r, g, b));
            try {
                URL u = new URL(url + "hardware/light");
                HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                connection.setRequestProperty("Authorization", "Bearer "+token);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(params.toString());
                wr.flush();
                wr.close();
                // getResponseCode() makes the request actually go out. A rejected token is
                // dropped, so the next update fetches a new one.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    token = null;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("TDMLogging", "IADEA Led Controller could not connect to LED service on (set color)");
            }
        }
    }

    @Override
    public boolean supportsFullColor() {
        return true;
    }

    /**
     * Posts a password grant form. Only on HTTP 200 does it read the whole body, parse it as JSON
     * and store access_token. Any other status, a missing field or an I/O error leaves token
     * unchanged, so the next update tries again.
     */
    private void getOauthToken() {
        try {
            URL u = new URL(url + "oauth2/token");
            HttpURLConnection connection = (HttpURLConnection)u.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes("grant_type=password&username=admin&password=admin");
            wr.flush();
            wr.close();
            int responseCode = connection.getResponseCode();
            // check response code
            if(responseCode == HttpURLConnection.HTTP_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject resp = new JSONObject(sb.toString());
                token = resp.getString("access_token");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("TDMLogging", "IADEA Led Controller could not connect to LED service on device (get auth token)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it holds no outer instance and reaches the controller through getInstance. Only
     * the first argument is used.
     */
    private static class SetColorTask extends AsyncTask<Color, Void, Void> {
        @Override
        protected Void doInBackground(Color... color) {
            IadeaLedController.getInstance().setColorDirectly(color[0].r, color[0].g, color[0].b, color[0].brightness);
            return null;
        }
    }

    /**
     * Colour cache compared with the int arguments by widening. It starts as white at full
     * brightness.
     */
    private static float currentR = 255;
    private static float currentG = 255;
    private static float currentB = 255;
    private static float currentBrightness = 1f;

    private static class Color {
        int r;
        int g;
        int b;
        float brightness;
        Color(int r, int g, int b, float brightness) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.brightness = brightness;
        }
    }
}
