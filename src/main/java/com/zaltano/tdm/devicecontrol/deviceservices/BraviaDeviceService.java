/*
 * Controls a BRAVIA display by POSTing JSON-RPC requests through call, which wraps a method and at
 * most one parameter object and returns the reply's result array. Power, reboot, input and audio
 * go through the system, avContent and audio services. Switch tables map the input and button
 * enums to the display's URIs and IRCC names, and getInput reverses inputUri by scanning every
 * AVInput. A button press first fetches the remote's code list from the display, then sends the
 * matching code in a SOAP envelope to the IRCC endpoint. Nothing is held open, so close does
 * nothing.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.networking.HTTPRequest;
import com.zaltano.tdm.devicecontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device service for Sony BRAVIA professional displays, through their REST API: JSON-RPC calls
 * POSTed to http://host/sony/{service}, and remote-control codes sent to the IRCC service.
 */
public class BraviaDeviceService extends DeviceService {

    private final String host;
    /**
     * Sent as the X-Auth-PSK header when the protocol extras give one.
     */
    private final String preSharedKey;

    public BraviaDeviceService(Device device) {
        super(device);
        host = device.getHost();
        // May be null, in which case requests go out without the X-Auth-PSK header.
        preSharedKey = device.getProtocolExtras().get("psk");
    }

    /**
     * A new map on every request, since HTTPRequest fills the given map with the response headers.
     */
    private HashMap<String, String> headers() {
        HashMap<String, String> headers = new HashMap<>();
        if (preSharedKey != null) {
            headers.put("X-Auth-PSK", preSharedKey);
        }
        return headers;
    }

    /**
     * Makes one JSON-RPC call.
     *
     * @param params The single parameter object, or null for none.
     * @return The "result" array of the reply.
     * @throws IOException When the display answers with an error.
     */
    private JSONArray call(String service, String method, JSONObject params) throws IOException, JSONException {
        // For example, call("system", "getPowerStatus", null) posts a body with method
        // getPowerStatus, id 1, an empty params array and version 1.0 to /sony/system on the host.
        // The id is fixed at 1.
        JSONObject request = new JSONObject()
                .put("method", method)
                .put("id", 1)
                .put("params", params == null ? new JSONArray() : new JSONArray().put(params))
                .put("version", "1.0");
        JSONObject response = new JSONObject(HTTPRequest.httpRequest(String.format("http://%s/sony/%s", host, service),
                "POST", request.toString(), headers(), "application/json; charset=UTF-8"));
        // An error member in the reply becomes an IOException that carries it, so callers get no
        // result in that case.
        if (response.has("error")) {
            throw new IOException("Bravia " + method + " failed: " + response.get("error"));
        }
        // A reply with neither error nor result makes getJSONArray throw JSONException.
        return response.getJSONArray("result");
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        // Reads the status from the first entry of result, so {"status":"active"} gives true.
        String status = call("system", "getPowerStatus", null).getJSONObject(0).getString("status");
        if (status.equals("active")) {
            return true;
        } else if (status.equals("standby")) {
            return false;
        } else {
            throw new UnsupportedOperationException("An invalid power status has been reported: " + status);
        }
    }

    @Override
    public void setPowerStatus(boolean state) throws Exception {
        // The parameter is the boolean itself, so setPowerStatus(false) sends {"status":false}.
        call("system", "setPowerStatus", new JSONObject().put("status", state));
    }

    @Override
    public void reboot() throws Exception {
        call("system", "requestReboot", null);
    }

    /**
     * @return The URI of the external input, or null when the display has no such input.
     */
    private static String inputUri(AVInput input) {
        // getInput compares with equals, so each URI must match the display's reply exactly. VIDEO
        // maps to the component input.
        switch (input) {
            case HDMI_1:
                return "extInput:hdmi?port=1";
            case HDMI_2:
                return "extInput:hdmi?port=2";
            case HDMI_3:
                return "extInput:hdmi?port=3";
            case HDMI_4:
                return "extInput:hdmi?port=4";
            case AV_1:
                return "extInput:composite?port=1";
            case AV_2:
                return "extInput:composite?port=2";
            case VIDEO:
                return "extInput:component?port=1";
            default:
                return null;
        }
    }

    @Override
    public AVInput getInput() throws Exception {
        // The first result entry describes what is playing. A uri that matches no table entry,
        // such as any that is not one of these external inputs, is reported as unknown.
        String uri = call("avContent", "getPlayingContentInfo", null).getJSONObject(0).getString("uri");
        for (AVInput input : AVInput.values()) {
            if (uri.equals(inputUri(input))) {
                return input;
            }
        }
        throw new UnsupportedOperationException("Unknown input: " + uri);
    }

    @Override
    public void setInput(AVInput input) throws Exception {
        String uri = inputUri(input);
        if (uri == null) {
            // An AVInput without a URI is rejected before any request is sent.
            throw new IllegalStateException("Unexpected value: " + input);
        }
        call("avContent", "setPlayContent", new JSONObject().put("uri", uri));
    }

    /**
     * @return The volume information of the display's speaker.
     */
    private JSONObject speaker() throws Exception {
        // The first result entry is an array with one entry per audio target. Only the entry whose
        // target is speaker is used, so mute and volume reflect the speaker alone.
        JSONArray targets = call("audio", "getVolumeInformation", null).getJSONArray(0);
        for (int i = 0; i < targets.length(); i++) {
            if (targets.getJSONObject(i).getString("target").equals("speaker")) {
                return targets.getJSONObject(i);
            }
        }
        throw new UnsupportedOperationException("The display reported no speaker.");
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        return speaker().getBoolean("mute");
    }

    @Override
    public int getVolume() throws Exception {
        return speaker().getInt("volume");
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {
        call("audio", "setAudioMute", new JSONObject().put("status", mute));
    }

    /**
     * @param volume An absolute level, or a relative one starting with + or -.
     */
    private void setAudioVolume(String volume) throws Exception {
        // The volume travels as a string so one method can carry both forms. setVolume(30) sends
        // 30, increaseVolume(5) sends +5 and decreaseVolume(5) sends -5.
        call("audio", "setAudioVolume", new JSONObject().put("target", "speaker").put("volume", volume));
    }

    @Override
    public void setVolume(int volume) throws Exception {
        if (!NumberInputRangeValidation.intValueWithinRange(volume)) {
            throw new IllegalArgumentException("Values need to range between 0 and 100");
        }
        setAudioVolume(String.valueOf(volume));
    }

    @Override
    public void increaseVolume(int amount) throws Exception {
        if (!NumberInputRangeValidation.intValueWithinRange(amount, 1, 100)) {
            throw new IllegalArgumentException("Values need to range between 1 and 100");
        }
        // Takes a single request: the display applies the relative step itself, so the current
        // level is not read first.
        setAudioVolume("+" + amount);
    }

    @Override
    public void decreaseVolume(int amount) throws Exception {
        if (!NumberInputRangeValidation.intValueWithinRange(amount, 1, 100)) {
            throw new IllegalArgumentException("Values need to range between 1 and 100");
        }
        setAudioVolume("-" + amount);
    }

    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("Bravia displays do not support setting a channel number.");
    }

    @Override
    public void setChannelUp() throws Exception {
        // Channel steps are sent as remote-control presses, so they fail the same way when the
        // display lists no such code.
        pressButton(Button.CHANNEL_UP);
    }

    @Override
    public void setChannelDown() throws Exception {
        pressButton(Button.CHANNEL_DOWN);
    }

    /**
     * @return The IRCC name of the remote-control button.
     */
    private static String irccName(Button button) {
        // Each name must match a name in the display's getRemoteControllerInfo list; BACK maps to
        // Return. Buttons not listed here throw before any request is made.
        switch (button) {
            case HOME:
                return "Home";
            case BACK:
                return "Return";
            case UP:
                return "Up";
            case DOWN:
                return "Down";
            case RIGHT:
                return "Right";
            case LEFT:
                return "Left";
            case CONFIRM:
                return "Confirm";
            case CHANNEL_UP:
                return "ChannelUp";
            case CHANNEL_DOWN:
                return "ChannelDown";
            case MUTE:
                return "Mute";
            case YELLOW:
                return "Yellow";
            case BLUE:
                return "Blue";
            case RED:
                return "Red";
            case GREEN:
                return "Green";
            case VOLUME_UP:
                return "VolumeUp";
            case VOLUME_DOWN:
                return "VolumeDown";
            default:
                throw new IllegalStateException("Unexpected value: " + button);
        }
    }

    /**
     * Looks the button's code up in the list the display gives and sends it through IRCC.
     */
    @Override
    public void pressButton(Button button) throws Exception {
        String name = irccName(button);
        // The result's second entry is the array of name and value codes. The list is fetched on
        // every press, which costs one extra request.
        JSONArray codes = call("system", "getRemoteControllerInfo", null).getJSONArray(1);
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("name").equals(name)) {
                // Starts from a fresh header map with the PSK, plus SOAPACTION naming the
                // X_SendIRCC action that the envelope calls.
                HashMap<String, String> headers = headers();
                headers.put("SOAPACTION", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
                // The code's value is placed in the IRCCCode element of the SOAP body, and the
                // response is not checked.
                HTTPRequest.httpRequest(String.format("http://%s/sony/IRCC", host), "POST",
                        "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                                + "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>"
                                + codes.getJSONObject(i).getString("value")
                                + "</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>",
                        headers, "text/xml; charset=UTF-8");
                // Stops at the first matching name.
                return;
            }
        }
        // Reached when the display's list has no code with that name.
        throw new UnsupportedOperationException("The display has no remote-control code for " + name);
    }

    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException("Bravia displays do not have any lamps.");
    }

    @Override
    public void close() {
    }
}
