/*
 * Controls a ClickShare base unit through REST calls that are built from apiUrl and all carry the
 * same Basic Authorization header. Power is read from and written to the Display/StandbyState leaf
 * with the boolean inverted. reboot writes true to the RestartSystem leaf through put. Every other
 * operation throws UnsupportedOperationException, and close has nothing to release because each
 * request stands alone.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.networking.UnsafeHTTPSRequest;
import com.zaltano.tdm.devicecontrol.utilities.security.BasicBase64Credentials;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Device service for Barco ClickShare base units, through their HTTPS REST API (version 1.0 on
 * port 4001). The units use self-signed certificates, so every request goes through
 * UnsafeHTTPSRequest. No connection is made before the first call.
 */
public class BarcoDeviceService extends DeviceService {

    private final String apiUrl;
    private final HashMap<String, String> basicAuthorization;

    public BarcoDeviceService(Device device) {
        super(device);
        apiUrl = String.format("https://%s:4001/v1.0/", device.getHost());
        // Both username and password come from the protocol extras, and a missing one is passed to
        // the encoder as null.
        String credentials = BasicBase64Credentials.usernamePasswordBase64Encoder(device.getProtocolExtras().get("username"), device.getProtocolExtras().get("password"));
        basicAuthorization = new HashMap<>();
        basicAuthorization.put("Authorization", "Basic " + credentials);
    }

    /**
     * Sets one leaf of the unit's configuration tree.
     */
    private void put(String path, boolean value) throws Exception {
        // The value goes as a form body, so put("Display/StandbyState", true) sends value=true to
        // the Display/StandbyState path.
        UnsafeHTTPSRequest.unSafeHTTPSRequest(apiUrl + path, "PUT", "value=" + value, basicAuthorization, "application/x-www-form-urlencoded");
    }

    /**
     * @return True unless the unit's display output is in standby.
     */
    @Override
    public boolean getPowerStatus() throws Exception {
        String response = UnsafeHTTPSRequest.unSafeHTTPSRequest(apiUrl + "Display/StandbyState", "GET", null, basicAuthorization, null);
        // The reply is read as {"data":{"value":...}}. StandbyState true means the output is in
        // standby, so the value is negated and a unit in standby reports false.
        return !new JSONObject(response).getJSONObject("data").getBoolean("value");
    }

    @Override
    public void setPowerStatus(boolean state) throws Exception {
        // Inverted for the same reason: turning power on writes StandbyState false.
        put("Display/StandbyState", !state);
    }

    @Override
    public void reboot() throws Exception {
        // The response is ignored, so success means only that the request threw no exception.
        put("Configuration/RestartSystem", true);
    }

    @Override
    public ArrayList<Double> lampHours() {
        // These methods keep the DeviceService contract, so callers must expect
        // UnsupportedOperationException for anything other than power and reboot.
        throw new UnsupportedOperationException("ClickShare base units do not have any lamps.");
    }

    @Override
    public boolean getAudioMuteStatus() {
        throw new UnsupportedOperationException("ClickShare base units do not support mute status.");
    }

    @Override
    public AVInput getInput() {
        throw new UnsupportedOperationException("ClickShare base units do not support get input.");
    }

    @Override
    public int getVolume() {
        throw new UnsupportedOperationException("ClickShare base units do not support get volume.");
    }

    @Override
    public void setInput(AVInput input) {
        throw new UnsupportedOperationException("ClickShare base units do not support setting input.");
    }

    @Override
    public void setAudioMute(boolean mute) {
        throw new UnsupportedOperationException("ClickShare base units do not support mute.");
    }

    @Override
    public void setVolume(int volume) {
        throw new UnsupportedOperationException("ClickShare base units do not support volume.");
    }

    @Override
    public void increaseVolume(int amount) {
        throw new UnsupportedOperationException("ClickShare base units do not support volume.");
    }

    @Override
    public void decreaseVolume(int amount) {
        throw new UnsupportedOperationException("ClickShare base units do not support volume.");
    }

    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("ClickShare base units are not displays and therefore do not support channels.");
    }

    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("ClickShare base units are not displays and therefore do not support channels.");
    }

    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("ClickShare base units are not displays and therefore do not support channels.");
    }

    @Override
    public void pressButton(Button button) {
        throw new UnsupportedOperationException("ClickShare base units do not have any remote-control buttons.");
    }

    @Override
    public void close() {
    }
}
