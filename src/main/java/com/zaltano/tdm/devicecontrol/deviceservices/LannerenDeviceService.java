/*
 * Puts the unit to sleep or wakes it by calling the platform PowerManager's goToSleep and wakeUp
 * methods through reflection. It holds a partial wake lock while the screen is off. setPowerStatus
 * passes the request to PowerOff or PowerOn. These two share the wake lock built in the
 * constructor: it is acquired just before sleeping and released just after a successful wake. The
 * remaining overrides here are empty or return null, 0 or false.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Class use to wrap Lanneren commands and make them accessible to the user.
 *
 */
public class LannerenDeviceService extends AndroidDeviceService {

    /**
     * Partial wake lock that keeps the CPU running while the screen sleeps; it is created once per
     * service and is the only state PowerOff and PowerOn share.
     */
    private final PowerManager.WakeLock mWakeLock;
    private final String TAG = "LannerenController";

    /**
     * Constructor
     * @param device
     * @param context
     */
    public LannerenDeviceService(Device device, Context context) {
        super(device, context);
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DevicePowerStandby::WakeLock");
        // Not counted, so one power-on releases it however many power-offs came before.
        mWakeLock.setReferenceCounted(false);
    }

    @Override
    public boolean noOp() {
        // True only when the build model is tab10s, in any letter case.
        return Build.MODEL.equalsIgnoreCase("tab10s");
    }


    @Override
    public void setPowerStatus(boolean b) {
        if (b){
            PowerOn();
        }else{
            PowerOff();
        }
    }


    /**
     * Scans every method PowerManager declares and invokes each goToSleep overload that takes
     * exactly one parameter, passing the current uptime as the event time. The wake lock is
     * acquired before the invoke, so the CPU is already held when the screen turns off. Any
     * reflection or invocation failure is caught and only logged, so callers never see an
     * exception.
     */
    protected void PowerOff() {
        try {
            Class<?> powerManagerClass = Class.forName("android.os.PowerManager");

            PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            Method[] methods = powerManagerClass.getDeclaredMethods();

            for (Method method : methods) {
                if (method.getName().equals("goToSleep")) {
                    // Lets a non-public overload be invoked; a failure here falls into the catch
                    // below like any other.
                    method.setAccessible(true);
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (parameterTypes.length == 1) {
                        mWakeLock.acquire();

                        method.invoke(mPowerManager, SystemClock.uptimeMillis());
                        Log.d(TAG, "goToSleep ok");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "goToSleep error " + e.getMessage());
        }

    }

    /**
     * Mirrors PowerOff with the one-parameter wakeUp overload. The lock is released only after
     * invoke returns normally, so if wakeUp throws, the lock acquired by PowerOff stays held.
     */
    protected void PowerOn() {

        try {
            Class<?> powerManagerClass = Class.forName("android.os.PowerManager");

            PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            Method[] methods = powerManagerClass.getDeclaredMethods();

            for (Method method : methods) {
                if (method.getName().equals("wakeUp")) {
                    method.setAccessible(true);
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (parameterTypes.length == 1) {

                        method.invoke(mPowerManager, SystemClock.uptimeMillis());
                        mWakeLock.release();

                        Log.d(TAG, "wakeUp ok");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "wakeUp error " + e.getMessage());
        }

    }

    @Override
    public void reboot() throws Exception {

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

    @Override
    public ArrayList<Double> lampHours() throws IOException, JSONException {
        return null;
    }

    @Override
    public void close() throws IOException {

    }

}
