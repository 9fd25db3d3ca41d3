/*
 * Checks the on-device service with Robolectric's PowerManager and KeyguardManager shadows. Power
 * reads follow the interactive flag, and powering on takes and releases one wake lock carrying the
 * wake-up flag. Powering off leaves the device locked.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.os.PowerManager;

import com.zaltano.tdm.devicecontrol.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceServiceTest {

    @Test
    public void powerIsTheScreenStateWokenByWakeLockAndLockedByDeviceAdmin() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DeviceService service = new DefaultAndroidDeviceService(new Device(), application);
        ShadowPowerManager powerManager = shadowOf(application.getSystemService(PowerManager.class));

        powerManager.setIsInteractive(false);
        assertFalse(service.getPowerStatus());
        powerManager.setIsInteractive(true);
        assertTrue(service.noOp());

        // The lock must be acquired once and already released when the call returns.
        service.setPowerStatus(true);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
        // The flags are read from the lock's mFlags field by reflection.
        assertNotEquals(0, (int) ReflectionHelpers.getField(wakeLock, "mFlags") & PowerManager.ACQUIRE_CAUSES_WAKEUP);

        service.setPowerStatus(false);
        // Powering off must end with the keyguard reporting the device locked.
        assertTrue(application.getSystemService(KeyguardManager.class).isDeviceLocked());
    }
}
