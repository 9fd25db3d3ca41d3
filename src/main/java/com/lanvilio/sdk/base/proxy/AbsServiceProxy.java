package com.lanvilio.sdk.base.proxy;

import android.os.IBinder;

import java.util.Map;

/**
 * Holds one device service for SDKServiceManager: takes its binder, watches it die and checks the
 * SDK version against it.
 */
public abstract class AbsServiceProxy<T> {
    /**
     * The service, or null before asInterface and after the binder died.
     */
    public T mService;

    public abstract void asInterface(IBinder binder);

    public abstract void linkToDeath();

    /**
     * @param map the SDK's version information
     * @return 0 when the service supports this SDK
     */
    public abstract int checkVersion(Map<String, String> map);
}
