package com.zaltano.tdm.devicecontrol.deviceservices;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * This abstract class is responsible for describing the general services expected from different manufacturers of displays and projectors.
 * The implementations of this abstracted class provide the necessary implementations for realizing the control of a specific type of projector or display.
 */
public abstract class DeviceService implements AutoCloseable{

    /**
     * The device this DeviceService is managing. Subclasses have access to it.
     */
    protected final Device device;

    public DeviceService(Device device) {
        this.device = device;
    }

    Device getDevice() {
        return device;
    }

    /**
     * Gets the number of hours the projector lamp has been on for.
     *
     * @return The number of hours the projector lamp has been on for.
     */
    public abstract ArrayList<Double> lampHours() throws IOException, JSONException;

    /**
     * Restarts the device.
     */
    public abstract void reboot() throws Exception;

    /**
     * No operation call that gets something that exists on a projector or display to make sure they exist.
     *
     * @return True if the item exists and the service is operating fine otherwise false if not responding.
     */
    public boolean noOp() {
        try {
            //If the power status can't be retrieved the device is considered unresponsive
            getPowerStatus();
            return true;
        } catch (SecurityException e) {
            throw e;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Gets the power status of the projector.
     *
     * @return Outputs true if it is turned on or false if it is off.
     */
    public abstract boolean getPowerStatus() throws Exception;

    /**
     * @return The audio mute status.
     */
    public abstract boolean getAudioMuteStatus() throws Exception;

    /**
     * @return The current input of the device.
     */
    public abstract AVInput getInput() throws Exception;

    /**
     * @return The volume
     */
    public abstract int getVolume() throws Exception;

    @Override
    public abstract void close() throws IOException;

    /**
     * @param input The input to set the device to.
     */
    public abstract void setInput(AVInput input) throws Exception;

    /**
     * @param mute Controls whether or not the device should be muted.
     */
    public abstract void setAudioMute(boolean mute) throws Exception;

    /**
     * @param volume is a value between 0 and 100 inclusive.
     */
    public abstract void setVolume(int volume) throws Exception;

    /**
     * @param amount is a value between 1 and 100 inclusive.
     */
    public abstract void increaseVolume(int amount) throws Exception;

    /**
     * @param amount The amount to lower the volume by.
     */
    public abstract void decreaseVolume(int amount) throws Exception;

    /**
     * @param state The state of the power being set.
     */
    public abstract void setPowerStatus(boolean state) throws Exception;

    /**
     * @param channel A number corresponding with the channel
     */
    public abstract void setChannel(int channel) throws IOException;

    public abstract void setChannelUp() throws Exception;

    public abstract void setChannelDown() throws Exception;

    /**
     * @param type The {@link Button} to press.
     */
    public abstract void pressButton(Button type) throws Exception;

}
