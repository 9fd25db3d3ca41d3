/*
 * Controls a networked player at the device's host. Power state is inferred from whether the host
 * answers within 2000 ms. Power-off and reboot are HTTP GETs to port 5544 sent with a fixed
 * User-Agent header. Power-on sends a Wake-on-LAN packet to the MAC address kept under mac_address
 * in the device's protocol extras. The other overrides do nothing or return null, 0 or false, and
 * noOp always returns false.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.networking.HTTPRequest;
import com.zaltano.tdm.devicecontrol.utilities.networking.WakeOnLan;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Class use to wrap VisionExchange commands and make them accessible to the user.
 */
public class VisionExchangeDeviceService extends DeviceService {

    /**
     * Constructor
     * @param device
     */
    public VisionExchangeDeviceService(Device device) {
        super(device);
    }

    @Override
    public boolean noOp() {
        return false;
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        // A name that cannot be resolved throws UnknownHostException, which propagates to the
        // caller.
        InetAddress address = InetAddress.getByName(device.getHost());
        // True means the host answered an ICMP echo or a TCP probe within 2 seconds; it shows only
        // that the machine is up on the network.
        return address.isReachable(2000);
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
    public void setPowerStatus(boolean onState) throws Exception {
        // Switching off asks the running device over HTTP, while switching on is a broadcast magic
        // packet that does not need the device's HTTP service.
        if(!onState) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "TEOS Manage");
            HTTPRequest.httpRequest(String.format("http://%s:5544/power/off", device.getHost()), "GET", null, headers, null);
        }else{
            // The packet is aimed at the host's IPv4 address, and the MAC comes from the
            // mac_address entry of the protocol extras.
            WakeOnLan.wakeOnLan(device.getProtocolExtras().get("mac_address"), Inet4Address.getByName(device.getHost()));
        }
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

    /**
     * This method reboots the current device.
     * @throws IOException
     */
    @Override
    public void reboot() throws IOException {
        // Uses the same User-Agent header as the power-off request; failures from the request
        // surface as the declared IOException.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "TEOS Manage");
        HTTPRequest.httpRequest(String.format("http://%s:5544/reboot", device.getHost()), "GET", null, headers, null);
    }


    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        return null;
    }

    @Override
    public void close() throws IOException {

    }
}
