package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;
import com.zaltano.tdm.devicecontrol.utilities.modifiers.StringModifiers;
import com.zaltano.tdm.devicecontrol.utilities.networking.TCPRequest;
import com.zaltano.tdm.devicecontrol.utilities.validation.InternalUnitValidation;
import com.zaltano.tdm.devicecontrol.utilities.validation.NumberInputRangeValidation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Class use to wrap Samsung Display commands and make them accessible to the user.
 */
public class SamsungDeviceService extends DeviceService {

    private Socket connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int byteArrayBufferSize;

    public SamsungDeviceService(Device device) throws Exception {
        super(device);
        connection = new Socket(device.getHost(), 1515);
        connection.setSoTimeout(10000);
        inputStream = connection.getInputStream();
        outputStream = connection.getOutputStream();
        byteArrayBufferSize = 48;
    }

    @Override
    public void reboot() throws Exception {
        // Without its checksum: the generator appends it.
        byte[] hexArray = generateMDCByteCommandSamsung("AA11010102");
        synchronized(this) {
            for(int a = 0; a < 3; a++) {
                TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, hexArray);
            }
        }
    }

    /**
     * This method generates the hexadecimal code necessary for the command.
     * @param command
     * @return
     */
    private byte[] generateMDCByteCommandSamsung(String command) {
        byte[] commandHexadecimalByteArray = new byte[command.length()/2 + 1];
        String hexPair;
        int commandHexCheckSum = 0;
        commandHexadecimalByteArray[0] = (byte) 0xAA;
        for(int a=2;a<command.length();a+=2) {
            hexPair = command.substring(a,a+2);
            commandHexadecimalByteArray[a/2] = (byte) Integer.parseInt(hexPair, 16);
            commandHexCheckSum += Integer.parseInt(hexPair, 16);
        }
        String commandHexChecksumString;
        if(commandHexCheckSum > 127) commandHexChecksumString = Integer.toHexString((byte) commandHexCheckSum);
        else commandHexChecksumString = Integer.toHexString(commandHexCheckSum);

        if(commandHexChecksumString.length() > 2) commandHexChecksumString = commandHexChecksumString.substring(commandHexChecksumString.length() - 2);
        else if(commandHexChecksumString.length() == 1) commandHexChecksumString = StringModifiers.addLeftCharacterPadding(commandHexChecksumString, '0', 1);

        if (commandHexChecksumString.length() > 2 && commandHexChecksumString.startsWith("-")) commandHexChecksumString = "-"+commandHexChecksumString;
        else if(commandHexChecksumString.length() > 2) commandHexChecksumString = commandHexChecksumString.substring(commandHexChecksumString.length() - 2);

        commandHexadecimalByteArray[command.length()/2] = (byte) Integer.parseInt(commandHexChecksumString, 16);

        return commandHexadecimalByteArray;
    }

    @Override
    public boolean getPowerStatus() throws Exception {
        byte[] hexArray = generateMDCByteCommandSamsung("AA110100");

        String status = StringModifiers.removeTrailingCharacters(ByteArrayConversion.bytesToHex(TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, hexArray)), "0");
        if(status.equals("AAFF010341110055")) return false;
        else if (status.equals("AAFF010341110156")) return true;
        else throw new UnsupportedOperationException("Reboot or errors are not implemented.");
    }

    /**
     * This method returns whether the connected device is in mute mode or unmute mode
     *
     * @return True if the device is in mute mode
     * @throws Exception
     */
    @Override
    public boolean getAudioMuteStatus() throws Exception{
        byte[] hexArray = generateMDCByteCommandSamsung("AA130100");

        String status = StringModifiers.removeTrailingCharacters(ByteArrayConversion.bytesToHex(TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, hexArray)), "0");
        if(status.equals("AAFF010341130057")) return false;
        else if (status.equals("AAFF010341130158")) return true;
        else throw new UnsupportedOperationException("An error occurred, the mute status of this Samsung device cannot be retrieved.");
    }

    @Override
    public AVInput getInput() throws IOException {
        AVInput returnInput;
        byte[] hexArray = generateMDCByteCommandSamsung("AA140100");
        byte[] reply = TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, hexArray);
        String replyHex = ByteArrayConversion.bytesToHex(reply);
        // The 8 reply bytes; their checksum may end in a 0 of its own.
        String status = replyHex.substring(0, 16);
        switch (status) {
            case "AAFF01034E140166":
                returnInput = AVInput.MAGIC_IWBS;
                break;
            case "AAFF010341140C64":
                returnInput = AVInput.AV_1;
                break;
            case "AAFF010341140D65":
                returnInput = AVInput.AV_2;
                break;
            case "AAFF010341140860":
                returnInput = AVInput.VIDEO;
                break;
            case "AAFF01034114045C":
                returnInput = AVInput.SVIDEO;
                break;
            case "AAFF01034114146C":
                returnInput = AVInput.PC_DSUB;
                break;
            case "AAFF010341141870":
                returnInput = AVInput.PC_DVI;
                break;
            case "AAFF010341142179":
                returnInput = AVInput.HDMI_1;
                break;
            case "AAFF01034114237B":
                returnInput = AVInput.HDMI_2;
                break;
            case "AAFF010341143189":
                returnInput = AVInput.HDMI_3;
                break;
            case "AAFF01034114338B":
                returnInput = AVInput.HDMI_4;
                break;
            case "AAFF010341140058":
                returnInput = AVInput.NO_INPUT;
                break;
            default:
                throw new UnsupportedOperationException("Got input "+status+" which is an unknown input type.");
        }
        return returnInput;
    }

    @Override
    public void setInput(AVInput input) throws IOException {
        byte[] hexArray;
        String command;
        switch (input) {
            case AV_1:
                command="AA1401010C";
                break;
            case AV_2:
                command="AA1401010D";
                break;
            case VIDEO:
                command="AA14010108";
                break;
            case SVIDEO:
                command="AA14010104";
                break;
            case HDMI_1:
                command="AA14010121";
                break;
            case HDMI_2:
                command="AA14010123";
                break;
            case PC_DSUB:
                command="AA14010114";
                break;
            case PC_DVI:
                command="AA14010118";
                break;
            case HDMI_3:
                command="AA14010131";
                break;
            case HDMI_4:
                command="AA14010133";
                break;
            default:
                throw new UnsupportedOperationException("Unexpected value: " + input +" .");
        }
        hexArray = generateMDCByteCommandSamsung(command);
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, hexArray);
    }

    /**
     * This method returns an int corresponding to the current volume of the samsung device
     *
     * @return int
     * @throws Exception
     */
    @Override
    public int getVolume() throws Exception {
        byte[] hexArray = generateMDCByteCommandSamsung("AA120100");
        String status = StringModifiers.removeTrailingCharacters(ByteArrayConversion.bytesToHex(TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, hexArray)), "0");
        if(status.length() % 2 == 0) return Integer.parseInt(status.substring(12, status.length() - 2), 16);
        else return Integer.parseInt(status.substring(12, status.length() - 1), 16);
    }

    /**
     * This method mutes the device when mute is true and un-mutes it otherwise.
     *
     * @param mute
     * @throws Exception
     */
    @Override
    public void setAudioMute(boolean mute) throws Exception {
        byte[] hexArray;
        hexArray = generateMDCByteCommandSamsung(mute ? "AA13010101" : "AA13010100");
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, hexArray);
        Thread.sleep(180);
    }

    /**
     * This method can set the volume for a device. It does this by issuing a general set command.
     * Values range from 0-100 integers. If the incorrect number is put in an error is thrown.
     *
     * @param volume
     * @throws Exception
     */
    @Override
    public void setVolume(int volume) throws Exception {
        byte[] commandHexadecimalByteArray;
        if(!NumberInputRangeValidation.intValueWithinRange(volume)) throw new IllegalArgumentException("Values need to range between 0 and 100.");
        commandHexadecimalByteArray = generateMDCByteCommandSamsung("AA120101" + InternalUnitValidation.validateAudioNumber(volume));
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, commandHexadecimalByteArray);
    }

    /**
     * This method increases the volume of a samsung device by the given step.
     * A step of 1 sends a single volume up command, larger steps set the volume directly.
     *
     * @param step
     * @throws Exception
     */
    @Override
    public void increaseVolume(int step) throws Exception {
        byte[] commandHexadecimalByteArray;
        if(step == 1) {
            commandHexadecimalByteArray = generateMDCByteCommandSamsung("AA62010100");
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, commandHexadecimalByteArray);
        }else {
            if(NumberInputRangeValidation.intValueWithinRange(step, 2, 100)) setVolume(Math.min(getVolume() + step, 100));
            else throw new IllegalArgumentException("Values need to range between 100 and 1.");
        }
    }

    /**
     * This method decreases the volume of a samsung device by the given step.
     * A step of 1 sends a single volume down command, larger steps set the volume directly.
     * @param step
     * @throws Exception
     */
    @Override
    public void decreaseVolume(int step) throws Exception {
        byte[] commandHexadecimalByteArray;
        if(step == 1) {
            commandHexadecimalByteArray = generateMDCByteCommandSamsung("AA62010101");
            TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, commandHexadecimalByteArray);
        }else {
            if(NumberInputRangeValidation.intValueWithinRange(step, 2, 100)) setVolume(Math.max(getVolume() - step, 0));
            else throw new IllegalArgumentException("Values need to range between 100 and 1.");
        }
    }

    /**
     * This method can set the devices state as either True(On) or False(Off). The command is sent 3 times.
     *
     * @param onState
     * @throws Exception
     */
    @Override
    public void setPowerStatus(boolean onState) throws Exception {
        byte[] commandHexadecimalByteArray = generateMDCByteCommandSamsung(onState ? "AA11010101" : "AA11010100");
        synchronized(this) {
            for(int a = 0; a < 3; a++){
                TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, commandHexadecimalByteArray);
            }
        }
    }

    /**
     * Setting a channel directly is not supported by Samsung devices.
     * @param desiredChannel
     */
    @Override
    public void setChannel(int desiredChannel) {
        throw new UnsupportedOperationException("Samsung does not support this");
    }

    /**
     * This method increases the channel by 1 on the current device.
     * @throws IOException
     */
    @Override
    public void setChannelUp() throws IOException {
        byte[] commandHexadecimalByteArray = generateMDCByteCommandSamsung("AA61010100");
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, commandHexadecimalByteArray);
    }

    /**
     * This method decreases the channel by one on the device.
     * @throws IOException
     */
    @Override
    public void setChannelDown() throws IOException {
        byte[] commandHexadecimalByteArray = generateMDCByteCommandSamsung("AA61010101");
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, commandHexadecimalByteArray);
    }

    /**
     * This method unfortunately is not possible with samsung devices but needs to be implemented because of the abstract class.
     *
     * @return Lamp hours are not available because Samsung devices are not projectors.
     */
    @Override
    public ArrayList<Double> lampHours(){
        throw new UnsupportedOperationException("Samsung display's are not projectors and therefore do not register their lamp hours.");
    }

    @Override
    public void close() throws IOException {
        if(outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
        if(inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        if(connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public void pressButton(Button button) throws IOException {
        byte[] commandHexadecimalByteArray;
        String buttonHexadecimalString;
        switch (button) {
            case UP:
                buttonHexadecimalString = "60";
                break;
            case DOWN:
                buttonHexadecimalString = "61";
                break;
            case BACK:
                buttonHexadecimalString = "58";
                break;
            case RIGHT:
                buttonHexadecimalString = "62";
                break;
            case LEFT:
                buttonHexadecimalString = "65";
                break;
            case CONFIRM:
                buttonHexadecimalString = "68";
                break;
            case RED:
                buttonHexadecimalString = "6C";
                break;
            case HOME:
                buttonHexadecimalString = "79";
                break;
            case BLUE:
                buttonHexadecimalString = "16";
                break;
            case YELLOW:
                buttonHexadecimalString = "15";
                break;
            case GREEN:
                buttonHexadecimalString = "14";
                break;
            case VOLUME_UP:
                buttonHexadecimalString = "07";
                break;
            case VOLUME_DOWN:
                buttonHexadecimalString = "0B";
                break;
            case MUTE:
                buttonHexadecimalString = "0F";
                break;
            case CHANNEL_UP:
                buttonHexadecimalString = "12";
                break;
            case CHANNEL_DOWN:
                buttonHexadecimalString = "10";
                break;
            default:
                throw new UnsupportedOperationException("Unexpected value: " + button +" .");
        }
        commandHexadecimalByteArray = generateMDCByteCommandSamsung("AAB00101"+buttonHexadecimalString);
        TCPRequest.makeTCPRequest(inputStream, outputStream, byteArrayBufferSize, commandHexadecimalByteArray);
    }

}
