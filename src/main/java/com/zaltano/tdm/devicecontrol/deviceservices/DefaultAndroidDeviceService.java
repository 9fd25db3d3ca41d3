/*
 * Every override here either returns a fixed value (null, false or 0) or returns without doing
 * anything. No request ever reaches a device. Power status reads and writes are not overridden
 * here and come from the parent class.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import android.content.Context;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class DefaultAndroidDeviceService extends AndroidDeviceService {
    public DefaultAndroidDeviceService(Device device, Context context) {
        super(device, context);
    }

    /**
     * Returns null, not an empty list, so callers must check for null before iterating.
     */
    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        return null;
    }

    @Override
    public void reboot() throws Exception {
    }

    /**
     * Always reports the device as unmuted.
     */
    @Override
    public boolean getAudioMuteStatus() throws Exception {
        return false;
    }

    @Override
    public AVInput getInput() throws Exception {
        // Always null, so callers that switch on the result need a null check.
        return null;
    }

    @Override
    public int getVolume() throws Exception {
        // Always 0, so increase and decrease callers cannot learn any real level from it.
        return 0;
    }

    @Override
    public void setInput(AVInput input) throws Exception {
    }

    @Override
    public void setAudioMute(boolean mute) throws Exception {
    }

    @Override
    public void setVolume(int volume) throws Exception {
    }

    @Override
    public void increaseVolume(int amount) throws Exception {
    }

    @Override
    public void decreaseVolume(int amount) throws Exception {
    }

    @Override
    public void setChannel(int channel) throws IOException {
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
     * No resources are held here, so there is nothing to release.
     */
    @Override
    public void close() throws IOException {

    }
}
