/*
 * Controls a projector by sending one ADCP text command per operation over a socket that the
 * constructor opens and authenticates. Each public method builds a command string and passes it to
 * command, which writes it with CRLF and reads the single reply line. The method then maps that
 * reply to an AVInput, a boolean or a number. The constructor must finish its greeting exchange
 * before any command is sent, and every later method shares the same reader and stream. Operations
 * ADCP lacks, such as channels, buttons and reboot, throw UnsupportedOperationException.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;
import com.zaltano.tdm.devicecontrol.utilities.validation.NumberInputRangeValidation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device service for Sony projectors through ADCP: text commands over TCP port 53595, each
 * answered with one line ending in CRLF.
 */
public class ADCPDeviceService extends DeviceService {
    /**
     * One socket is opened per instance, in the constructor, and used for every command until
     * close.
     */
    private Socket connection;
    private BufferedReader reader;
    private OutputStream outputStream;

    public ADCPDeviceService(Device device) throws Exception {
        super(device);
        // A device without a password extra gets an empty password, which only matters if the
        // projector asks for a hash.
        String password = device.getProtocolExtras().get("password");
        if (password == null) {
            password = "";
        }
        connection = new Socket(device.getHost(), 53595);
        // The 10 s timeout covers the greeting read and every later reply.
        connection.setSoTimeout(10000);
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
        outputStream = connection.getOutputStream();
        // The greeting is NOKEY, or a random string to answer with the SHA-256 hex digest of that
        // string followed by the password.
        String greeting = readReply();
        if (!greeting.equals("NOKEY")) {
            // For example, greeting abc and password pw give the SHA-256 digest of the UTF-8 bytes
            // of abcpw, which is sent as lowercase hex.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((greeting + password).getBytes(StandardCharsets.UTF_8));
            send(ByteArrayConversion.bytesToHex(hash).toLowerCase(Locale.ROOT));
            String reply = readReply();
            if (!reply.equals("OK")) {
                // The socket is closed before throwing, because the constructor fails and no
                // caller will ever hold this instance to close it.
                close();
                throw new SecurityException("Invalid ADCP password: " + reply);
            }
        }
    }

    private void send(String line) throws IOException {
        // Characters outside US-ASCII would be sent as '?', so commands must be plain ASCII text.
        outputStream.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        outputStream.flush();
    }

    private String readReply() throws IOException {
        // readLine strips the CRLF and blocks up to the socket timeout, after which it throws
        // SocketTimeoutException, an IOException.
        String reply = reader.readLine();
        if (reply == null) {
            // A null line means the stream ended; turning it into an error means callers never
            // receive a null reply.
            throw new IOException("The projector closed the ADCP connection.");
        }
        return reply;
    }

    /**
     * Sends one command and reads its reply, with the quotes around a string value removed.
     *
     * @throws UnsupportedOperationException When the projector answers with an error (err_...).
     */
    private String command(String command) throws IOException {
        send(command);
        String reply = readReply();
        if (reply.startsWith("err_")) {
            throw new UnsupportedOperationException("The projector rejected \"" + command + "\": " + reply);
        }
        // For example, a quoted reply "hdmi1" becomes hdmi1, while an unquoted reply such as 42
        // comes back unchanged. Only one leading and one trailing quote are removed.
        return reply.replaceAll("^\"|\"$", "");
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        // on and startup count as powered, and standby, cooling and saving states count as off, so
        // a projector that is still cooling down reports off.
        String status = command("power_status ?");
        switch (status) {
            case "on":
            case "startup":
                return true;
            case "standby":
            case "cooling1":
            case "cooling2":
            case "saving_standby":
                return false;
            default:
                throw new UnsupportedOperationException("An invalid power status has been reported: " + status);
        }
    }

    @Override
    public void setPowerStatus(boolean state) throws Exception {
        command(state ? "power \"on\"" : "power \"off\"");
    }

    @Override
    public void reboot() {
        throw new UnsupportedOperationException("ADCP does not support rebooting the projector.");
    }

    /**
     * @return The projector's name for the input, or null when it has no such input.
     */
    private static String inputName(AVInput input) {
        // setInput uses this table to build its command, and getInput uses it in reverse by
        // scanning every AVInput, so a name added here works both ways.
        switch (input) {
            case HDMI_1:
                return "hdmi1";
            case HDMI_2:
                return "hdmi2";
            case PC_DSUB:
                return "rgb1";
            case PC_DVI:
                return "dvi1";
            case VIDEO:
                return "video1";
            case SVIDEO:
                return "svideo1";
            default:
                return null;
        }
    }

    @Override
    public AVInput getInput() throws Exception {
        String name = command("input ?");
        // Inputs without a name map to null, which never equals the reply, so the scan skips them.
        for (AVInput input : AVInput.values()) {
            if (name.equals(inputName(input))) {
                return input;
            }
        }
        throw new UnsupportedOperationException("Unknown input: " + name);
    }

    @Override
    public void setInput(AVInput input) throws Exception {
        String name = inputName(input);
        if (name == null) {
            throw new IllegalStateException("Unexpected value: " + input);
        }
        command("input \"" + name + "\"");
    }

    @Override
    public boolean getAudioMuteStatus() throws Exception {
        // Any answer other than on, including off, reads as not muted.
        return command("muting ?").equals("on");
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {
        command(mute ? "muting \"on\"" : "muting \"off\"");
    }

    @Override
    public int getVolume() throws Exception {
        return Integer.parseInt(command("volume ?"));
    }

    @Override
    public void setVolume(int volume) throws Exception {
        if (!NumberInputRangeValidation.intValueWithinRange(volume)) {
            throw new IllegalArgumentException("Values need to range between 0 and 100");
        }
        command("volume " + volume);
    }

    @Override
    public void increaseVolume(int amount) throws Exception {
        if (!NumberInputRangeValidation.intValueWithinRange(amount, 1, 100)) {
            throw new IllegalArgumentException("Values need to range between 1 and 100");
        }
        // Takes two round trips: the current level is read, then the raised level is set, capped
        // at 100. For example, a volume of 95 increased by 10 sends volume 100.
        command("volume " + Math.min(getVolume() + amount, 100));
    }

    @Override
    public void decreaseVolume(int amount) throws Exception {
        if (!NumberInputRangeValidation.intValueWithinRange(amount, 1, 100)) {
            throw new IllegalArgumentException("Values need to range between 1 and 100");
        }
        // For example, a volume of 3 decreased by 5 sends volume 0, because the result is floored
        // at 0.
        command("volume " + Math.max(getVolume() - amount, 0));
    }

    @Override
    public void setChannel(int channel) {
        throw new UnsupportedOperationException("ADCP projectors are not displays and therefore do not support channels.");
    }

    @Override
    public void setChannelUp() {
        throw new UnsupportedOperationException("ADCP projectors are not displays and therefore do not support channels.");
    }

    @Override
    public void setChannelDown() {
        throw new UnsupportedOperationException("ADCP projectors are not displays and therefore do not support channels.");
    }

    @Override
    public void pressButton(Button button) {
        throw new UnsupportedOperationException("ADCP projectors do not support remote-control buttons.");
    }

    /**
     * "timer ?" answers with a JSON array of one-entry objects, such as
     * [{"operation":1200},{"light_src":900}]. Every timer but the projector's operation time is a
     * lamp's.
     */
    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        ArrayList<Double> hours = new ArrayList<>();
        // For example, [{"operation":1200},{"light_src":900}] yields [900.0]. An object with
        // several keys adds one entry per key that is not operation, and an empty array yields an
        // empty list.
        JSONArray timers = new JSONArray(command("timer ?"));
        for (int i = 0; i < timers.length(); i++) {
            JSONObject timer = timers.getJSONObject(i);
            for (Iterator<String> keys = timer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("operation")) {
                    hours.add(timer.getDouble(key));
                }
            }
        }
        return hours;
    }

    @Override
    public void close() throws IOException {
        // Setting the field to null makes a second close do nothing. Closing the socket also
        // closes its streams, so the reader and outputStream are not closed separately.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
