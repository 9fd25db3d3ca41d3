/*
 * Controls a display over a binary protocol on TCP port 5000. The socket is opened in the
 * constructor and shared by every call until close. Each command is written as a hex string,
 * turned into bytes with an XOR checksum appended by generatePhilipsByteCommand, and sent through
 * TCPRequest; replies are converted to hex text, and their leading characters are matched against
 * fixed values. Mute has no command of its own: it saves the current volume in a static map keyed
 * by host and sets 0, and unmute writes the saved level back. Volume steps larger than one read
 * the current level and then set an absolute one.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;
import com.zaltano.tdm.devicecontrol.utilities.networking.TCPRequest;
import com.zaltano.tdm.devicecontrol.utilities.validation.InternalUnitValidation;
import com.zaltano.tdm.devicecontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class PhilipsDeviceService extends DeviceService {
    private Socket connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * The level saved by a mute, for each display host, so it outlives the instance that muted.
     * Unmuting before any mute restores 0.
     */
    private static final Map<String, Integer> audioVolumeBeforeMute = new ConcurrentHashMap<>();
    /**
     * Reply buffer size, read from the 'byteArrayBufferSize' protocol extra.
     */
    private int byteArrayBufferSize;

    public PhilipsDeviceService(Device device) throws IOException {
        super(device);
        // A missing extra throws NullPointerException and a non-numeric one throws
        // NumberFormatException, both before the socket opens. This local shadows the field until
        // the assignment at the end.
        int byteArrayBufferSize = Integer.parseInt(Objects.requireNonNull(device.getProtocolExtras().get("byteArrayBufferSize")));

        // Port 5000 with a 10-second read timeout, so an unanswered command fails with
        // SocketTimeoutException instead of blocking.
        connection = new Socket(device.getHost(), 5000);
        connection.setSoTimeout(10000);
        inputStream = connection.getInputStream();
        outputStream = connection.getOutputStream();
        this.byteArrayBufferSize = byteArrayBufferSize;
    }

    /**
     * The input must hold an even number of hex digits, in either case; an odd count makes
     * substring throw. Each pair becomes one byte, and the last byte is the XOR of all of them.
     * For example, '05010019' gives the bytes 05 01 00 19 and the checksum 05^01^00^19 = 1D.
     */
    private byte[] generatePhilipsByteCommand(String input) {
        byte[] cmd = new byte[(input.length() / 2) + 1]; //1 extra byte for checksum
        byte checkSum = 0x00;

        for (int i = 0; i < input.length(); i = i + 2) {
            int hexStrPart = Integer.parseInt(input.substring(i, i + 2), 16); //String to int
            // Pairs above 7F wrap to negative byte values; this changes neither the bits sent nor
            // the XOR.
            byte byteInput = (byte) hexStrPart;
            cmd[i / 2] = byteInput; //Insert into cmd
            checkSum ^= byteInput;
        }
        cmd[cmd.length - 1] = checkSum;

        return cmd;
    }

    @Override
    public void reboot() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        byte[] cmd = generatePhilipsByteCommand("05010019");
        // Only the first six reply bytes (12 hex characters) are compared. Their last byte is
        // again the XOR of the other five, for example 06^01^01^19^01 = 1E. A reply shorter than
        // six bytes makes substring throw.
        String responseBytes = ByteArrayConversion.bytesToHex(TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd)).substring(0, 12);
        if (responseBytes.equals("06010119011E")) {
            return false;
        } else if (responseBytes.equals("06010119021D")) {
           return true;
        } else {
            throw new UnsupportedOperationException("Error or unimplemented output.");
        }
    }

    @Override
    public ArrayList<Double> lampHours() {
        throw new UnsupportedOperationException("Philip's display's are not projectors and therefore do not register their lamp hours.");
    }

    @Override
    public void close() throws IOException {
        // Fields are set to null after closing, so repeated calls do nothing.
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }

        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public boolean getAudioMuteStatus() {
        throw new UnsupportedOperationException("Philips does not support a mute status, please use getAudioVolume for the current state of the volume.");
    }

    @Override
    public AVInput getInput() throws Exception {
        byte[] cmd = generatePhilipsByteCommand("050100AD");
        String responseBytes = ByteArrayConversion.bytesToHex(TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd));
        AVInput result;
        // Nine reply bytes (18 hex characters) are compared; each known value maps to one AVInput,
        // and any other reply throws.
        switch (responseBytes.substring(0, 18)) {
            case "090101AD06000100A3":
                result = AVInput.HDMI_2;
                break;
            case "090101AD0E000100AB":
                result = AVInput.DVI_D;
                break;
            case "090101AD0C000100A9":
                result = AVInput.USB_1;
                break;
            case "090101AD08000100AD":
                result = AVInput.USB_2;
                break;
            case "090101AD01000100A4":
                result = AVInput.VIDEO;
                break;
            case "090101AD0D000100A8":
                result = AVInput.HDMI_1;
                break;
            case "090101AD0F000100AA":
                result = AVInput.HDMI_3;
                break;
            case "090101AD10000100B5":
                result = AVInput.BROWSER;
                break;
            case "090101AD05000100A0":
                result = AVInput.PC_DSUB;
                break;
            case "090101AD16000100B3":
                result = AVInput.MEDIA_PLAYER;
                break;
            case "090101AD02000100A7":
                result = AVInput.SVIDEO;
                break;
            case "090101AD03000100A6":
                result = AVInput.AV_2;
                break;
            case "090101AD12000100B7":
                result = AVInput.DMS;
                break;
            case "090101AD07000100A2":
                result = AVInput.DISPLAY_PORT_2;
                break;
            case "090101AD0B000100AE":
                result = AVInput.CARD_OPS;
                break;
            case "090101AD09000100AC":
                result = AVInput.CARD_DVI_D;
                break;
            case "090101AD0A000100AF":
                result = AVInput.DISPLAY_PORT_1;
                break;
            case "090101AD17000100B2":
                result = AVInput.PDF_PLAYER;
                break;
            case "090101AD11000100B4":
                result = AVInput.SMARTCMS;
                break;
            case "090101AD18000100BD":
                result = AVInput.CUSTOM;
                break;
            case "090101AD13000100B6":
                result = AVInput.INTERNAL_STORAGE;
                break;
            default:
                throw new UnsupportedOperationException("Error or unsupported input method.");
        }
        return result;
    }

    @Override
    public void setInput(AVInput input) throws IOException {
        byte[] cmd;
        // AV_1 and AV_2 send the same command. Inputs not listed, such as USB_1, throw before
        // anything is sent.
        switch (input) {
            case HDMI_2: //090100ac06090100
                cmd = generatePhilipsByteCommand("090100ac06090100");
                break;
            case VIDEO: //090100ac01090100
                cmd = generatePhilipsByteCommand("090100ac01090100");
                break;
            case HDMI_1: //090100ac0D090100
                cmd = generatePhilipsByteCommand("090100ac0D090100");
                break;
            case SVIDEO: //090100ac02090100
                cmd = generatePhilipsByteCommand("090100ac02090100");
                break;
            case HDMI_3:// 090100ac0F090100
                cmd = generatePhilipsByteCommand("090100ac0F090100");
                break;
            case AV_1:
            case AV_2: // 090100ac03090100
                cmd = generatePhilipsByteCommand("090100ac03090100");
                break;
            case PC_DVI: // 090100ac0E090100
                cmd = generatePhilipsByteCommand("090100ac0E090100");
                break;
            case PC_DSUB: // 090100ac05090100
                cmd = generatePhilipsByteCommand("090100ac05090100");
                break;
            default:
                throw new UnsupportedOperationException("A none supported input is detected");
        }
        // The reply is read but not inspected.
        TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd);
    }

    @Override
    public int getVolume() throws Exception {
        byte[] cmd = generatePhilipsByteCommand("05010045");
        String volume = ByteArrayConversion.bytesToHex(TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd));
        // The level is hex characters 8 and 9, the fifth reply byte, read in base 16; '32' there
        // gives 50.
        return Integer.parseInt(volume.substring(8, 10), 16);
    }

    @Override
    public void setAudioMute(boolean on) throws Exception {
        if (on) {
            // Mute is emulated: the current level is saved and the volume set to 0. Unmute writes
            // the saved level back. A display already at 0 keeps the level saved before.
            int volume = getVolume();
            if (volume > 0) {
                audioVolumeBeforeMute.put(device.getHost(), volume);
            }
            this.setVolume(0);
        } else {
            this.setVolume(audioVolumeBeforeMute.getOrDefault(device.getHost(), 0));
        }
    }

    @Override
    public void setVolume(int newVolume) throws Exception {
        // The range check and the hex formatting come from helpers. The hex value is placed twice
        // after '07010044', and then the checksum is added.
        if (NumberInputRangeValidation.intValueWithinRange(newVolume)) {
            String hexAudio = InternalUnitValidation.validateAudioNumber(newVolume);
            byte[] cmd = generatePhilipsByteCommand("07010044" + hexAudio + hexAudio);
            TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd);
        } else {
            throw new IllegalArgumentException("Volume needs to range between 0 and 100.");
        }
    }

    @Override
    public void increaseVolume(int amount) throws Exception {
        // A step of one uses a single relative command. Larger steps read the level and set an
        // absolute one, capped at 100, so 95 plus 10 sets 100. Amounts that are neither 1 nor
        // accepted by the 2-to-100 check throw IllegalArgumentException.
        if (amount == 1) {
            byte[] cmd = generatePhilipsByteCommand("070100410101");
            TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd);
        } else if (NumberInputRangeValidation.intValueWithinRange(amount, 2, 100)) {
            // Reading and then writing takes two round trips, so a change made on the display
            // between them is overwritten.
            int previousNumber = getVolume();
            int newNumber = Math.min(previousNumber + amount, 100);
            this.setVolume(newNumber);
        } else {
            throw new IllegalArgumentException("Values need to range between 1 and 100.");
        }
    }

    @Override
    public void decreaseVolume(int amount) throws Exception {
        // Works like increaseVolume, with a single relative step when the amount is one.
        if (amount == 1) {
            byte[] cmd = generatePhilipsByteCommand("070100410000");
            TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd);
        } else if (NumberInputRangeValidation.intValueWithinRange(amount, 2, 100)) {
            int previousNumber = getVolume();
            // The result is floored at 0, so 5 minus 10 sets 0.
            int newNumber = Math.max(previousNumber - amount, 0);
            this.setVolume(newNumber);
        } else {
            throw new IllegalArgumentException("Values need to range between 1 and 100.");
        }
    }

    @Override
    public void setPowerStatus(boolean on) throws IOException {
        byte[] cmd;
        if (on) {
            cmd = generatePhilipsByteCommand("0601001802");
            TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd);
        } else {
            cmd = generatePhilipsByteCommand("0601001801");
            TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, cmd);
        }
    }


    @Override
    public void setChannel(int channel){
        throw new UnsupportedOperationException("Philips TV does not support set channel.");
    }

    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("Philips TV does not support set channel Up.");
    }

    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("Philips TV does not support channel Down.");
    }

    @Override
    public void pressButton(Button button) {
        throw new UnsupportedOperationException("Philips does not support button commands.");
    }
}
