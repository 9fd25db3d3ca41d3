package com.zaltano.tdm.devicecontrol.deviceservices;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.PowerManager;

import com.zaltano.tdm.devicecontrol.Device;

/**
 * Base of the services for the Android device the player runs on. Power is the screen's state:
 * it is woken through a wake lock and locked through the device admin.
 */
public abstract class AndroidDeviceService extends DeviceService {

    protected final Context context;

    public AndroidDeviceService(Device device, Context context) {
        super(device);
        this.context = context;
    }

    /**
     * @return True when the screen is on.
     */
    @Override
    public boolean getPowerStatus() throws Exception {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * Turning off calls lockNow, which throws SecurityException unless the app is an active device
     * admin with the force-lock policy.
     */
    @Override
    public void setPowerStatus(boolean state) throws Exception {
        if (state) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "AndroidDeviceService::WakeUp");
            wakeLock.acquire();
            wakeLock.release();
        } else {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        }
    }
}
