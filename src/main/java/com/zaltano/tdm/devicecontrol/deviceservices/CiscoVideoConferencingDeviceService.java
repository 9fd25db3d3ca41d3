/*
 * Controls a Cisco video conferencing unit over its HTTP XML interface. Reads send a GET to
 * /getxml with a status location and pick one tag out of the reply with XMLParser. Writes POST an
 * XML Command document to /putxml. The constructor builds one Basic Authorization header from the
 * device's username and password extras, and every request sends its own copy of it. Volume steps
 * read the current level with getVolume, add or subtract, clamp to 0..100 and write the result
 * through setAudioVolume. Lamp, input, channel and button operations throw
 * UnsupportedOperationException.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.networking.HTTPRequest;
import com.zaltano.tdm.devicecontrol.utilities.parser.XMLParser;
import com.zaltano.tdm.devicecontrol.utilities.security.BasicBase64Credentials;
import com.zaltano.tdm.devicecontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Cisco Video conferencing implementation of the DeviceService.
 */
public class CiscoVideoConferencingDeviceService extends DeviceService {

    /**
     * Host taken from the device and placed directly into every request URL.
     */
    private final String ipAddress;
    /** HTTPRequest refills the headers it is given with the reply's, so each call gets a copy. */
    private final HashMap<String, String> basicAuthorization;

    /**
     * The credentials come from the device's protocol extras under "username" and "password". They
     * are encoded once here, not on each request.
     */
    public CiscoVideoConferencingDeviceService(Device device) {
        super(device);
        ipAddress = device.getHost();
        String credentials = BasicBase64Credentials.usernamePasswordBase64Encoder(device.getProtocolExtras().get("username"), device.getProtocolExtras().get("password"));
        basicAuthorization = new HashMap<>();
        basicAuthorization.put("Authorization", "Basic " + credentials);
    }

    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException("Cisco video Conferencing does not have any lamps.");
    }

    @Override
    public void reboot() throws IOException {
        HTTPRequest.httpRequest(String.format("http://%s/putxml", ipAddress), "POST", "<Command><SystemUnit><Boot><Action>Restart</Action></Boot></SystemUnit></Command>", new HashMap<>(basicAuthorization), "text/xml; encoding='utf-8'");
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        // The reply entry is looked up under the key "Status/Standby/State". A null result means
        // the reply had no such value and is turned into an exception below.
        String response = HTTPRequest.httpRequest(String.format("http://%s/getxml?location=/Status/Standby/State", ipAddress), "GET", null, new HashMap<>(basicAuthorization), null);
        String tagText = XMLParser.getXMLTagValues(response, "State").get("Status/Standby/State");
        if (tagText == null) {
            throw new NullPointerException("The request failed to retrieve any meaningful information and gave null.");
        }

        // The unit reports standby, not power, so standby "Off" means awake (true) and "Standby"
        // means false. Any other text throws, which makes noOp in DeviceService report the device
        // as unresponsive.
        if (tagText.equals("Off")) { //Standby off, so the device is on
            return true;
        } else if (tagText.equals("Standby")) { //In standby
            return false;
        } else {
            throw new UnsupportedOperationException("An invalid power status has been reported." + tagText);
        }
    }

    @Override
    public boolean getAudioMuteStatus() throws IOException {
        // Reads the same Audio status tree that setAudioMute changes through its Mute and Unmute
        // commands.
        String response = HTTPRequest.httpRequest(String.format("http://%s/getxml?location=/Status/Audio/VolumeMute", ipAddress), "GET", null, new HashMap<>(basicAuthorization), null);
        String value = XMLParser.getXMLTagValues(response, "VolumeMute").get("Status/Audio/VolumeMute");
        if (value == null) {
            throw new NullPointerException("The request failed to retrieve any meaningful information and gave null.");
        }
        // "On" means muted (true) and "Off" means unmuted (false). Any other value throws rather
        // than guessing.
        if (value.equals("On")) { //Muted
            return true;
        } else if (value.equals("Off")) { //Unmuted
            return false;
        } else {
            throw new UnsupportedOperationException("An invalid mute status for Cisco devices has turned up." + value);
        }
    }

    @Override
    public AVInput getInput() {
        throw new UnsupportedOperationException("Cisco Video Conferencing does not support get input.");
    }

    @Override
    public int getVolume() throws Exception {
        // Fetches the whole /Status/Audio subtree and takes only the Volume entry. If that text is
        // not a plain integer, Integer.parseInt throws NumberFormatException.
        String response = HTTPRequest.httpRequest(String.format("http://%s/getxml?location=/Status/Audio", ipAddress), "GET", null, new HashMap<>(basicAuthorization), null);
        String volume = XMLParser.getXMLTagValues(response, "Volume").get("Status/Audio/Volume");
        if (volume == null) {
            throw new NullPointerException("The request failed to retrieve any meaningful information and gave null.");
        }
        return Integer.parseInt(volume);
    }

    @Override
    public void setInput(AVInput input) {
        throw new UnsupportedOperationException("Cisco Video Conferencing does not support setting input.");
    }

    @Override
    public void setAudioMute(boolean mute) throws IOException {
        // The Mute or Unmute element is nested inside Volume, so one POST template serves both
        // states.
        String command = "";
        if (mute) {
            command = "<Mute/>";
        } else {
            command = "<Unmute/>";
        }

        command = "<Command><Audio><Volume>" + command + "</Volume></Audio></Command>";

        HTTPRequest.httpRequest(String.format("http://%s/putxml", ipAddress), "POST", command, new HashMap<>(basicAuthorization), "text/xml; encoding='utf-8'");
    }

    @Override
    public void setVolume(int volume) throws Exception {
        //Audio input range check
        if (!NumberInputRangeValidation.intValueWithinRange(volume)) {
            throw new IllegalArgumentException("Values need to range between 0 and 100");
        }
        setAudioVolume(volume);
    }

    /**
     * Performs no range check of its own, so callers must validate or clamp the level first.
     * Without that, an out-of-range Level would go straight to the device.
     */
    private void setAudioVolume(int volume) throws IOException {
        String command = "<Command><Audio><Volume><Set command=\"True\"><Level>" + volume + "</Level></Set>" +
                "</Volume></Audio></Command>";
        HTTPRequest.httpRequest(String.format("http://%s/putxml", ipAddress), "POST", command, new HashMap<>(basicAuthorization), "text/xml; encoding='utf-8'");
    }

    @Override
    public void increaseVolume(int amount) throws Exception {
        //Volume increase is being validated here.
        if (!NumberInputRangeValidation.intValueWithinRange(amount, 1, 100)) {
            throw new IllegalArgumentException("Values need to range between 1 and 100");
        }

        //Clamp to the maximum volume of 100
        setAudioVolume(Math.min((getVolume() + amount), 100));
    }

    @Override
    public void decreaseVolume(int amount) throws Exception {
        //Volume decrease is being validated here.
        if (!NumberInputRangeValidation.intValueWithinRange(amount, 1, 100)) {
            throw new IllegalArgumentException("Values need to range between 100 and 1");
        }
        // Example: at a current volume of 20, decreaseVolume(30) writes max(-10, 0) = 0.
        setAudioVolume(Math.max((getVolume() - amount), 0));
    }

    @Override
    public void setPowerStatus(boolean state) throws Exception {
        String command = "";
        // Inverts the meaning of standby to match getPowerStatus. Turning the power off (false)
        // activates standby, and turning it on (true) deactivates standby.
        if (!state) {
            command = String.format("<Command><Standby>%s</Standby></Command>", "<Activate/>");
        } else {
            command = String.format("<Command><Standby>%s</Standby></Command>", "<Deactivate/>");
        }
        HTTPRequest.httpRequest(String.format("http://%s/putxml", ipAddress), "POST", command, new HashMap<>(basicAuthorization), "text/xml; encoding='utf-8'");
    }

    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("Cisco video conferencing is not a display and therefore does not support switching tv channels.");
    }

    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("Cisco video conferencing is not a display and therefore does not support switching tv channels.");
    }

    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("Cisco video conferencing is not a display and therefore does not support switching tv channels.");
    }

    @Override
    public void pressButton(Button button) {
        throw new UnsupportedOperationException("Cisco video Conferencing does not have any buttons.");
    }

    /**
     * Nothing to release, because each HTTP request is made on its own and no connection is held
     * between calls.
     */
    @Override
    public void close() {
    }
}
