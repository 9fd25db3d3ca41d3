package com.lanvilio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvilio.android.SDKService;
import com.lanvilio.sdk.base.SDKCallbackImpl;
import com.lanvilio.sdk.base.SDKServiceManager;
import com.lanvilio.sdk.camera.YLCameraManager;
import com.lanvilio.sdk.config.YLConfigManager;
import com.lanvilio.sdk.device.YLDeviceManager;
import com.lanvilio.sdk.expansiondisplay.YLExpansionDisplayManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.Map;

/** The SDK singletons outlive a test in the sandbox: each test drops them (or their services) and starts on a fresh stand-in. */
final class SdkTestSupport {
    static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{SDKCallbackImpl.class, YLDeviceManager.class,
                YLConfigManager.class, YLCameraManager.class, YLExpansionDisplayManager.class}) {
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // RoomStatusListeners can't be dropped and keeps the manager it was made with: the manager
        // stays, without the services it found.
        Field proxies = SDKServiceManager.class.getDeclaredField("mProxies");
        proxies.setAccessible(true);
        ((Map<?, ?>) proxies.get(SDKServiceManager.getInstance())).clear();
    }

    static SDKService register() throws Exception {
        resetSingletons();
        SDKService service = new SDKService();
        ShadowServiceManager.addBinderService(SDKServiceManager.SDK_SERVICE, ISDKService.class, service);
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
