/*
 * Controls a projector over the PJLink text protocol on TCP port 4352. The constructor opens the
 * socket and reads the projector's greeting. When the greeting asks for authentication, an MD5 key
 * built from its random part and the configured password is kept in sessionAuthKey and put before
 * every later command; otherwise that prefix is empty. Each operation sends one '%1' command
 * ending in '\r' through TCPRequest on the shared streams, and each query matches the first nine
 * characters of the reply. Operations without a PJLink command throw
 * UnsupportedOperationException, and close releases the streams and the socket.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;
import com.zaltano.tdm.devicecontrol.utilities.modifiers.StringModifiers;
import com.zaltano.tdm.devicecontrol.utilities.networking.TCPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Device service for PJLink compatible projectors.
 */
public class PJLinkDeviceService extends DeviceService {
    private Socket connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Hex MD5 digest sent before each command, or empty when the projector needs no
     * authentication; it is set once, during connect.
     */
    private String sessionAuthKey;
    private String host;
    private String passWord;
    /**
     * Reply buffer size for ordinary commands; lampHours passes 256 instead.
     */
    private int byteArrayBufferSize;

    /**
     * The connection is made during construction, so a failed connection or handshake throws here
     * and no instance is returned. A missing 'password' extra becomes empty, so the key is then
     * the digest of the random part alone.
     */
    public PJLinkDeviceService(Device device) throws Exception {
        super(device);
        String password = device.getProtocolExtras().get("password");
        if (password == null) {
            password = "";
        }
        host = device.getHost();
        passWord = password;
        byteArrayBufferSize = 48;
        connect();
    }

    @Override
    public void reboot() throws Exception {
        throw new UnsupportedOperationException();
    }

    private void connect() throws Exception {
        // 4352 is the standard PJLink port. The 10-second read timeout makes the greeting read and
        // later replies fail with SocketTimeoutException instead of blocking.
        connection = new Socket(host, 4352);
        connection.setSoTimeout(10000);
        inputStream = connection.getInputStream();
        outputStream = connection.getOutputStream();
        try {
            acquireSessionAuthenticationKey();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void acquireSessionAuthenticationKey() throws Exception {
        // The greeting comes from a single read of at most 48 bytes; a result of -1 (end of
        // stream) or 0 counts as no greeting.
        byte[] returnMessage = new byte[byteArrayBufferSize];
        int messageLength = inputStream.read(returnMessage);
        if (messageLength <= 0) {
            throw new IOException("Could not get PJLink session authentication key");
        }
        sessionAuthKey = handlePJLINKConnectionResponse(returnMessage);
    }

    private String handlePJLINKConnectionResponse(byte[] responseBytes) throws Exception {
        // Buffer bytes the read did not fill stay zero, so the string may end in NUL characters;
        // contains still finds the prefix.
        String responseMessage = new String(responseBytes, StandardCharsets.UTF_8);
        if (responseMessage.contains("PJLINK 0")) {
            //All good, no authentication needed
            return "";
        } else if (responseMessage.contains("PJLINK 1")) {
            //Session auth key needed for commands
            return generatePJLINKMD5AuthenticationKey(responseBytes);
        } else {
            throw new UnsupportedOperationException("Error or some other initial message is sent: " + responseMessage);
        }
    }

    /**
     * Characters 9 to 16 are the 8 characters after 'PJLINK 1 '. For the greeting 'PJLINK 1
     * abcd1234\r' and password 'pw', the digest is taken over 'abcd1234pw'. Both new String and
     * getBytes here use the platform default charset.
     */
    private String generatePJLINKMD5AuthenticationKey(byte[] mdkMessage) throws NoSuchAlgorithmException {
        return ByteArrayConversion.bytesToHex(MessageDigest.getInstance("MD5")
                .digest(String.format("%s%s", new String(mdkMessage).substring(9, 17), passWord)
                .getBytes()));
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        //%1POWR ?
        byte[] requestBytes = (sessionAuthKey + "%1POWR ?\r").getBytes();
        // The request is the session key followed by the command, for example key + '%1POWR ?\r'.
        byte[] responseBytes = TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, requestBytes);
        String responseMessage = new String(responseBytes, StandardCharsets.UTF_8);
        // A reply shorter than nine characters makes substring throw
        // StringIndexOutOfBoundsException before any check. The nine characters include the
        // trailing '\r', so '%1POWR=1\r' matches, while any other status digit falls through to
        // the final exception.
        String simplifiedResponse = responseMessage.substring(0, 9);
        if (simplifiedResponse.equals("%1POWR=0\r")) { //Power off
            return false;
        } else if (simplifiedResponse.equals("%1POWR=1\r")) { //Power on
            return true;
        } else if (responseMessage.startsWith("PJLINK ERRA")) {
            throw new SecurityException("Invalid PJLINK password");
        } else {
            throw new UnsupportedOperationException("Not implemented the other power status features.");
        }
    }

    @Override
    public void setInput(AVInput input) throws Exception {
        // Each AVInput maps to a PJLink input code. AV_1 and AV_2 share code 11, so getInput
        // reports either one as AV_1. Inputs without a code throw before anything is sent.
        String cmd;
        switch (input) {
            case VIDEO:
                cmd = "%1INPT 21\r";
                break;
            case HDMI_1:
                cmd = "%1INPT 32\r";
                break;
            case HDMI_2:
                cmd = "%1INPT 33\r";
                break;
            case HDMI_3:
                cmd = "%1INPT 34\r";
                break;
            case HDMI_4:
                cmd = "%1INPT 35\r";
                break;
            case AV_1:
            case AV_2:
                cmd = "%1INPT 11\r";
                break;
            case SVIDEO:
                cmd = "%1INPT 22\r";
                break;
            case PC_DSUB:
                cmd = "%1INPT 12\r";
                break;
            case PC_DVI:
                cmd = "%1INPT 31\r";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + input);
        }
        byte[] requestBytes = (sessionAuthKey + cmd).getBytes();
        // The reply is read but not checked, so an error response from the projector is not
        // reported.
        TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, requestBytes);
    }

    @Override
    public int getVolume() {
        throw new UnsupportedOperationException("PJLINK does not support get audio volume.");
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        //%1AVMT ?
        byte[] requestBytes = (sessionAuthKey + "%1AVMT ?\r").getBytes();
        byte[] responseBytes = TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, requestBytes);
        String responseMessage = new String(responseBytes, StandardCharsets.UTF_8);
        // Replies '%1AVMT=31' and '%1AVMT=21' count as muted, and '%1AVMT=30' and '%1AVMT=11' as
        // not muted; any other reply throws, quoting its first nine characters.
        String simplifiedResponseMessage = responseMessage.substring(0, 9);
        switch (simplifiedResponseMessage) {
            case "%1AVMT=31":
            case "%1AVMT=21":
                return true;
            case "%1AVMT=30":
            case "%1AVMT=11":
                return false;
            default:
                throw new UnsupportedOperationException("Error or none implemented response on mute status: " + simplifiedResponseMessage);
        }
    }

    @Override
    public AVInput getInput() throws Exception {
        //%1INPT ?
        byte[] requestBytes = (sessionAuthKey + "%1INPT ?\r").getBytes();
        byte[] responseBytes = TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, requestBytes);
        // This reply is decoded with the platform default charset, not UTF-8 as in the other
        // queries.
        String message = new String(responseBytes);
        int inputKey;
        // The reply is mapped in two steps: the nine-character prefix picks an index, then the
        // index picks the AVInput. For '%1INPT=32' the index is 5, which gives HDMI_1; an unknown
        // prefix gives -1, which throws.
        String inputString = message.substring(0, 9);
        switch (inputString) {
            case "%1INPT=11":
                inputKey = 0;
                break;
            case "%1INPT=12":
                inputKey = 1;
                break;
            case "%1INPT=21":
                inputKey = 2;
                break;
            case "%1INPT=22":
                inputKey = 3;
                break;
            case "%1INPT=31":
                inputKey = 4;
                break;
            case "%1INPT=32":
                inputKey = 5;
                break;
            case "%1INPT=33":
                inputKey = 6;
                break;
            case "%1INPT=34":
                inputKey = 7;
                break;
            case "%1INPT=35":
                inputKey = 8;
                break;
            default:
                inputKey = -1;
                break;
        }
        switch (inputKey) {
            case 0:
                return AVInput.AV_1;
            case 1:
                return AVInput.PC_DSUB;
            case 2:
                return AVInput.VIDEO;
            case 3:
                return AVInput.SVIDEO;
            case 4:
                return AVInput.PC_DVI;
            case 5:
                return AVInput.HDMI_1;
            case 6:
                return AVInput.HDMI_2;
            case 7:
                return AVInput.HDMI_3;
            case 8:
                return AVInput.HDMI_4;
            default:
                throw new UnsupportedOperationException("Error or unknown input.");
        }
    }

    @Override
    public void setAudioMute(boolean on) throws Exception {
        String str;
        // Code 21 asks for audio mute on and 20 for off; the reply is ignored.
        if (on) {
            str = "%1AVMT 21\r";
        } else {
            str = "%1AVMT 20\r";
        }
        byte[] bytes = (sessionAuthKey + str).getBytes();
        TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, bytes);
    }

    @Override
    public void setVolume(int volume) {
        throw new UnsupportedOperationException("Volume is not able to be increased/decreased through PJ-Link.");
    }

    @Override
    public void increaseVolume(int i) {
        throw new UnsupportedOperationException("Volume is not able to be increased/decreased through PJ-Link.");
    }

    @Override
    public void decreaseVolume(int i) {
        throw new UnsupportedOperationException("Volume is not able to be increased/decreased through PJ-Link.");
    }

    @Override
    public void setPowerStatus(boolean on) throws Exception {
        String str;
        // Sends '%1POWR 1' to switch on and '%1POWR 0' to switch off; the reply is ignored.
        if (on) {
            str = "%1POWR 1\r";
        } else {
            str = "%1POWR 0\r";
        }
        byte[] bytes = (sessionAuthKey + str).getBytes();
        TCPRequest.makeTCPRequest(inputStream, outputStream, this.byteArrayBufferSize, bytes);
    }

    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("PJLINK projectors are not display's and therefore do not support channels.");
    }

    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("PJLINK projectors are not display's and therefore do not support channels.");
    }

    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("PJLINK projectors are not display's and therefore do not support channels.");
    }

    @Override
    public ArrayList<Double> lampHours() throws IOException {
        ArrayList<Double> hours = new ArrayList<>();
        //%1LAMP ?
        byte[] bytes = (sessionAuthKey + "%1LAMP ?\r").getBytes();
        // A 256-byte buffer is used here because the reply lists every lamp.
        byte[] returnBuffer = TCPRequest.makeTCPRequest(inputStream, outputStream, 256, bytes);
        String message = new String(returnBuffer);
        // The helper strips non-printable characters so they do not reach the number parsing
        // below.
        message = StringModifiers.removeNoneHumanReadableCharactersFromString(message);

        String[] parts = message.split("=");
        // A reply without '=' leaves only one element in parts, and this line throws
        // ArrayIndexOutOfBoundsException.
        String value = parts[1];
        // An 'ERR' reply, in any letter case, yields the single value -1.0 instead of throwing.
        if (value.toLowerCase().startsWith("err")) {
            hours.add(-1.0);
            return hours;
        }

        // Each lamp gives its hours, then 1 or 0 for on or off, so "%1LAMP=1200 1" yields [1200.0].
        // A non-numeric token throws NumberFormatException.
        String[] lampHours = value.split(" ");
        // The step of 2 skips each lamp's on/off flag, so '%1LAMP=1200 1 300 0' gives [1200.0,
        // 300.0].
        for (int i = 0; i < lampHours.length; i += 2) {
            hours.add(Double.parseDouble(lampHours[i]));
        }

        return hours;
    }

    @Override
    public void close() throws IOException {
        // Each field is set to null after closing, so a second close does nothing; connect relies
        // on this when the handshake fails.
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
    public void pressButton(Button button) {
        throw new UnsupportedOperationException();
    }
}
