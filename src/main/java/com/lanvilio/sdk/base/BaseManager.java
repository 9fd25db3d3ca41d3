package com.lanvilio.sdk.base;

import com.lanvilio.sdk.ISDKService;

/**
 * Base of the SDK's managers: holds the SDK service as it was found when the manager was made.
 */
public class BaseManager {
    protected ISDKService mService;

    protected BaseManager() {
        mService = SDKServiceManager.getInstance().getService(SDKServiceManager.SDK_SERVICE, ISDKService.class);
    }

    /**
     * Whether the device has a capability, e.g. a camera; false when the service cannot be
     * reached.
     */
    public boolean hasCapability(String capabilityName) {
        try {
            return mService.getCapabilities().contains(capabilityName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
