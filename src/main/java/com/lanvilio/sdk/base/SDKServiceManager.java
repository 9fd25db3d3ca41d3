package com.lanvilio.sdk.base;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.lanvilio.sdk.base.proxy.AbsServiceProxy;
import com.lanvilio.sdk.base.proxy.CallServiceProxy;
import com.lanvilio.sdk.base.proxy.SDKServiceProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the device's services by name. Each name has one proxy; a proxy whose binder died has no
 * service, and the next lookup fetches the binder again.
 */
public class SDKServiceManager {
    private static final String TAG = SDKServiceManager.class.getSimpleName();
    public static final String SDK_SERVICE = "com.lanvilio.android.SDK_SERVICE";
    public static final String CALL_SERVICE = "com.lanvilio.android.CALL_SERVICE";
    public static final String SDK_VERSION = "1.0";

    private static SDKServiceManager sInstance;
    private final HashMap<String, AbsServiceProxy<?>> mProxies = new HashMap<>();

    private SDKServiceManager() {
    }

    public static synchronized SDKServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new SDKServiceManager();
        }
        return sInstance;
    }

    /**
     * @return the service registered under name, or null when there is none or the name is not
     * one of the two above
     */
    public synchronized <T> T getService(String name, Class<T> clazz) {
        AbsServiceProxy<?> proxy = mProxies.get(name);
        if (proxy == null) {
            if (SDK_SERVICE.equals(name)) {
                proxy = new SDKServiceProxy();
            } else if (CALL_SERVICE.equals(name)) {
                proxy = new CallServiceProxy();
            } else {
                return null;
            }
            mProxies.put(name, proxy);
        }
        if (proxy.mService == null) {
            IBinder binder = ServiceManager.getService(name);
            if (binder == null) {
                Log.w(TAG, "getService: " + name + " is not running");
                return null;
            }
            proxy.asInterface(binder);
            proxy.linkToDeath();
            Map<String, String> version = new HashMap<>();
            version.put("sdkVersion", SDK_VERSION);
            if (proxy.checkVersion(version) != 0) {
                Log.w(TAG, "getService: " + name + " does not support SDK " + SDK_VERSION);
            }
        }
        return clazz.cast(proxy.mService);
    }
}
