/*
 * Tests how SDKServiceManager and RoomStatusListeners find the SDK service again after its binder
 * dies. Each test starts from SdkTestSupport.register, which clears the cached services and
 * registers a new SDKService under SDK_SERVICE. The tests then swap services through
 * ShadowServiceManager and call die() to send the death notice. RoomStatusListeners is a
 * process-wide singleton, so its tests call binderDied first to make it register with the current
 * service, and they remove their listener at the end.
 */
package com.lanvilio.sdk;

import static com.lanvilio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lanvilio.android.SDKService;
import com.lanvilio.sdk.base.SDKServiceManager;
import com.lanvilio.sdk.base.room.RoomStatusListeners;
import com.lanvilio.sdk.base.room.YLRoomStatusListener;
import com.lanvilio.sdk.base.utils.SDKUtil;
import com.lanvilio.sdk.device.YLDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKServiceManagerTest {

    @Test
    public void roomStatusListenersHandOnSensorReadings() throws Exception {
        SDKService service = SdkTestSupport.register();
        List<String> readings = new ArrayList<>();
        YLRoomStatusListener listener = (capability, value) -> readings.add(capability + "=" + value);
        RoomStatusListeners listeners = RoomStatusListeners.getInstance();
        // The singleton outlives the service it first registered with: after a death it registers again.
        listeners.binderDied();
        // The HandlerExecutor posts deliveries to the main looper, which is why nothing arrives
        // until idle.
        listeners.addListener(listener, new SDKUtil.HandlerExecutor(new Handler(Looper.getMainLooper())));
        // An object that is not a YLRoomStatusListener is accepted, and the expected readings show
        // that it adds nothing and throws nothing on delivery.
        listeners.addListener("not a room status listener", Runnable::run);
        service.sensorValues("temperature", 4, new float[]{21.5f, 30f});
        service.sensorValues("temperature", 4, new float[0]);
        assertTrue(readings.isEmpty());
        idle();
        // Only the first value of each array is passed on, and an empty array is reported as -1.0.
        assertEquals(Arrays.asList("4=21.5", "4=-1.0"), readings);
        listeners.removeListener(listener);
    }

    @Test
    public void roomStatusListenersRegisterWithTheServiceStartedAfterADeath() throws Exception {
        SDKService first = SdkTestSupport.register();
        List<Float> readings = new ArrayList<>();
        YLRoomStatusListener listener = (capability, value) -> readings.add(value);
        RoomStatusListeners listeners = RoomStatusListeners.getInstance();
        listeners.binderDied();
        // Runnable::run delivers on the calling thread, so readings can be checked without idling.
        listeners.addListener(listener, Runnable::run);
        SDKService second = new SDKService();
        ShadowServiceManager.addBinderService(SDKServiceManager.SDK_SERVICE, ISDKService.class, second);
        // The death notice makes the listeners register with the service registered at that
        // moment, here the second one.
        first.die();
        second.sensorValues("temperature", 4, new float[]{19f});
        assertEquals(Arrays.asList(19f), readings);
        // A death while no service runs: the next listener added registers with the new one.
        ShadowServiceManager.setServiceAvailability(SDKServiceManager.SDK_SERVICE, false);
        second.die();
        SDKService third = new SDKService();
        ShadowServiceManager.addBinderService(SDKServiceManager.SDK_SERVICE, ISDKService.class, third);
        ShadowServiceManager.setServiceAvailability(SDKServiceManager.SDK_SERVICE, true);
        // Adding the same listener again triggers registration with the third service. The single
        // 20 in the readings shows the listener is still heard once, not twice.
        listeners.addListener(listener, Runnable::run);
        third.sensorValues("temperature", 4, new float[]{20f});
        assertEquals(Arrays.asList(19f, 20f), readings);
        listeners.removeListener(listener);
    }

    @Test
    public void serviceFoundAgainAfterItsBinderDies() throws Exception {
        SDKService first = SdkTestSupport.register();
        SDKServiceManager manager = SDKServiceManager.getInstance();
        assertSame(first, manager.getService(SDKServiceManager.SDK_SERVICE, ISDKService.class));
        SDKService second = new SDKService();
        ShadowServiceManager.addBinderService(SDKServiceManager.SDK_SERVICE, ISDKService.class, second);
        // The manager keeps the proxy it found first, even though another service is now
        // registered under the same name.
        assertSame(first, manager.getService(SDKServiceManager.SDK_SERVICE, ISDKService.class));

        first.die();
        // After the death, the next lookup finds the newly registered service, and
        // YLDeviceManager, which is built on the manager, reaches it too.
        assertSame(second, manager.getService(SDKServiceManager.SDK_SERVICE, ISDKService.class));
        YLDeviceManager.getInstance().setSleepTimeout(45);
        assertEquals(45, second.sleepTimeout);

        // A lookup that finds nothing returns null and is not remembered: once the service is
        // registered, the same call finds it.
        assertNull(manager.getService(SDKServiceManager.CALL_SERVICE, ICallService.class));
        ICallService call = new ICallService.Stub() {
        };
        ShadowServiceManager.addBinderService(SDKServiceManager.CALL_SERVICE, ICallService.class, call);
        assertSame(call, manager.getService(SDKServiceManager.CALL_SERVICE, ICallService.class));
    }
}
