/*
 * Controls an LG display over SNMP through one UDPSNMPClient. The constructor opens the client on
 * the device host and close stops it. Each read builds a GET PDU for a fixed OID, sends it with
 * sendAndReceiveFromPDU and matches the returned string against two-character hex codes. Each
 * write builds a SET PDU carrying a code and sends it with sendPDU, without reading a reply.
 * Volume travels as hexadecimal: read values are parsed in base 16 and written values go through
 * InternalUnitValidation.validateAudioNumber. Single volume steps, channel changes, button presses
 * and setInput all write codes to one shared OID.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.networking.UDPSNMPClient;
import com.zaltano.tdm.devicecontrol.utilities.validation.InternalUnitValidation;
import com.zaltano.tdm.devicecontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.util.ArrayList;

import org.snmp4j.PDU;

public class LGDeviceService extends DeviceService {
    /**
     * One client shared by every method, so calls on a single instance all go through the same
     * connection.
     */
    private final UDPSNMPClient LGSNMP;

    /**
     * Creating the SNMP client can throw IOException, so construction fails if the client cannot
     * be set up for the host.
     */
    public LGDeviceService(Device display) throws IOException {
        super(display);
        LGSNMP = new UDPSNMPClient(display.getHost());
    }


    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException("LG display's are not projectors and therefore do not register their lamp hours.");
    }

    @Override
    public void close() throws IOException {
        // Stops the client opened in the constructor, releasing it when the service is used in
        // try-with-resources.
        LGSNMP.stopConnection();
    }

    @Override
    public void reboot() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.4.0", "GET", null);
        String powerStatus = LGSNMP.sendAndReceiveFromPDU(pdu);

        // "01" maps to off (false) and "00" to on (true), the same codes setPowerStatus writes.
        // Any other reply throws, which noOp in DeviceService turns into false.
        if (powerStatus.equals("01")) {
            return false; //Power off equals false
        } else if (powerStatus.equals("00")) { //Power On
            return true;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.5.0", "GET", null);
        String muteStatus = LGSNMP.sendAndReceiveFromPDU(pdu);
        // The raw reply is echoed to standard output before it is mapped.
        System.out.println(muteStatus);
        // "00" means muted (true) and "01" unmuted (false), matching the codes setAudioMute
        // writes.
        if (muteStatus.equals("01")) {
            return false; //unmute
        } else if (muteStatus.equals("00")) { //mute
            return true;
        } else {
            throw new UnsupportedOperationException("Unsupported mute state.");
        }
    }

    @Override
    public AVInput getInput() throws Exception {
        PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.2.0", "GET", null);
        String input = LGSNMP.sendAndReceiveFromPDU(pdu);

        // Several reply codes map to the same input; for example, both "90" and "A0" give HDMI_1.
        // Codes not listed fall through to the exception after the switch.
        switch (input) {
            case "90":
            case "A0":
                return AVInput.HDMI_1;
            case "91":
            case "A1":
                return AVInput.HDMI_2;
            case "92":
            case "A2":
                return AVInput.HDMI_3;
            case "20":
                return AVInput.AV_1;
            case "40":
                return AVInput.AV_2;
            case "60":
                return AVInput.PC_DSUB;
            case "98":
            case "A8":
                return AVInput.OPS;
            case "C0":
            case "D0":
                return AVInput.DISPLAY_PORT_1;
            case "70":
            case "80":
                return AVInput.DVI_D;
            case "95":
            case "A5":
                return AVInput.DVI_OPS;
            case "E0":
                return AVInput.SUPERSIGN_WEBOS_PLAYER;
            case "E1":
                return AVInput.CUSTOM;
            case "E2":
                return AVInput.MULTISCREEN;
        }

        throw new UnsupportedOperationException("Unknown input that is not supported for LG displays");
    }

    @Override
    public void setInput(AVInput input) throws Exception {
        String OID = "1.3.6.1.4.1.7824.300.3.23.0";
        String fixedBytes;

        // Only HDMI_1 to HDMI_4 and AV_1 can be set. The codes written here are a different set
        // from those getInput matches on, and getInput has no case for HDMI_4.
        switch (input) {
            case HDMI_4:
                fixedBytes = "DA";
                break;
            case HDMI_3:
                fixedBytes = "E9";
                break;
            case HDMI_2:
                fixedBytes = "CC";
                break;
            case HDMI_1:
                fixedBytes = "CE";
                break;
            case AV_1:
                fixedBytes = "6A";
                break;
            default:
                //Other input sources are not supported yet
                throw new UnsupportedOperationException("Unknown input for now");
        }

        // The SET is sent without reading a reply, so an input the display ignores goes unnoticed
        // here.
        PDU pdu = LGSNMP.createPDU(OID, "SET", fixedBytes);
        LGSNMP.sendPDU(pdu);
    }

    @Override
    public int getVolume() throws Exception {
        PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "GET", null);
        String hexiDecimalString = LGSNMP.sendAndReceiveFromPDU(pdu);

        //Converts the hexadecimal string returned by the display into its decimal value.
        return Integer.parseInt(hexiDecimalString, 16);
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {
        // Writes "00" to mute, the same code getAudioMuteStatus reads as muted.
        String muteCommand = (mute) ? "00" : "01"; //mute is 00 and unmute is 01
        PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.5.0", "SET", muteCommand);
        LGSNMP.sendPDU(pdu);
    }

    @Override
    public void setVolume(int volume) throws Exception {
        //Encodes the volume into a hexadecimal string representing the level to set.
        if (!NumberInputRangeValidation.intValueWithinRange(volume)) {
            throw new IllegalArgumentException("Volume values below 0 and above 100 are not supported." + volume);
        }
        // The validated level is converted into the hexadecimal string the volume OID expects.
        String volumeAsHexiDecimal = InternalUnitValidation.validateAudioNumber(volume);
        PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "SET", volumeAsHexiDecimal);
        LGSNMP.sendPDU(pdu);
    }

    @Override
    public void increaseVolume(int volume) throws Exception {
        // An amount of exactly 1 sends the single code "02" to the shared command OID instead of
        // computing a new level. Amounts from 2 to 100 do a read-modify-write on the volume OID,
        // and anything else throws.
        if (volume == 1) {
            PDU pdu = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "02");
            LGSNMP.sendPDU(pdu);
        } else {
            if (!NumberInputRangeValidation.intValueWithinRange(volume, 2, 100)) {
                throw new IllegalArgumentException("Volume values below 0 and above 100 are not supported." + volume);
            }

            PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "GET", null);
            String hexidecimalString = LGSNMP.sendAndReceiveFromPDU(pdu);
            int currentlySetVolume = Integer.parseInt(hexidecimalString, 16);

            //Clamp the new volume to the maximum of 100.
            currentlySetVolume = Math.min((volume + currentlySetVolume), 100);
            String newVolumeString = InternalUnitValidation.validateAudioNumber(currentlySetVolume);
            PDU volumePDU = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "SET", newVolumeString);
            LGSNMP.sendPDU(volumePDU);
        }
    }

    @Override
    public void decreaseVolume(int volume) throws Exception {
        // An amount of 1 sends the code "03" to the shared command OID. Amounts from 2 to 100 read
        // the current level, subtract and write it back.
        if (volume == 1) {
            PDU pdu = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "03");
            LGSNMP.sendPDU(pdu);
        } else {
            if (!NumberInputRangeValidation.intValueWithinRange(volume, 2, 100)) {
                throw new IllegalArgumentException("Volume values below 0 and above 100 are not supported." + volume);
            }

            PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "GET", null);
            String hexidecimalString = LGSNMP.sendAndReceiveFromPDU(pdu);
            int currentlySetVolume = Integer.parseInt(hexidecimalString, 16);

            //Clamp the new volume to the minimum of 0.
            currentlySetVolume = Math.max((currentlySetVolume - volume), 0);
            String newVolumeString = InternalUnitValidation.validateAudioNumber(currentlySetVolume);
            PDU volumePDU = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.6.0", "SET", newVolumeString);
            LGSNMP.sendPDU(volumePDU);
        }
    }

    @Override
    public void setPowerStatus(boolean on) throws Exception {
        // "00" for on and "01" for off, the same codes getPowerStatus reads.
        String powerCommand = (on) ? "00" : "01"; //power on is 00 and power off is 01
        PDU pdu = LGSNMP.createPDU(".1.3.6.1.4.1.7824.300.3.4.0", "SET", powerCommand);
        LGSNMP.sendPDU(pdu);
    }

    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("No known OID and codes available for setting LG tv channels.");
    }

    @Override
    public void setChannelUp() throws IOException {
        // Uses the same code as Button.CHANNEL_UP in pressButton, so the two calls send an
        // identical PDU.
        PDU pdu = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "00");
        LGSNMP.sendPDU(pdu);
    }

    @Override
    public void setChannelDown() throws IOException {
        // Uses the same code as Button.CHANNEL_DOWN in pressButton.
        PDU pdu = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", "01");
        LGSNMP.sendPDU(pdu);
    }

    @Override
    public void pressButton(Button type) throws Exception{
        String buttonCode;
        // Each Button maps to one code on the shared command OID. A Button without a case throws
        // IllegalStateException before any PDU is built or sent.
        switch (type) {
            case LEFT:
                buttonCode = "07";
                break;
            case RIGHT:
                buttonCode = "06";
                break;
            case UP:
                buttonCode = "40";
                break;
            case DOWN:
                buttonCode = "41";
                break;
            case CONFIRM:
                buttonCode = "44";
                break;
            case BACK:
                buttonCode = "28";
                break;
            case HOME:
                buttonCode = "7C";
                break;
            case CHANNEL_UP:
                buttonCode = "00";
                break;
            case CHANNEL_DOWN:
                buttonCode = "01";
                break;
            case MUTE:
                buttonCode = "09";
                break;
            case RED:
                buttonCode = "72";
                break;
            case YELLOW:
                buttonCode = "63";
                break;
            case GREEN:
                buttonCode = "71";
                break;
            case BLUE:
                buttonCode = "61";
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
        PDU pdu = LGSNMP.createPDU("1.3.6.1.4.1.7824.300.3.23.0", "SET", buttonCode);
        LGSNMP.sendPDU(pdu);
    }



}
