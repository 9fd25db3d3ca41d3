/*
 * Connects the SDK service binder to the shared proxy base in the same way as the call service
 * proxy, and also forwards version checks to the remote service.
 */
package com.lanvilio.sdk.base.proxy;

import android.os.IBinder;
import android.os.RemoteException;

import com.lanvilio.sdk.ISDKService;
import com.lanvilio.sdk.base.SDKServiceManager;

import java.util.Map;

public class SDKServiceProxy extends AbsServiceProxy<ISDKService> {

    @Override
    public void asInterface(IBinder binder) {
        mService = ISDKService.Stub.asInterface(binder);
    }

    @Override
    public int checkVersion(Map<String, String> map) {
        // Returns the service's check result for the map; a RemoteException is printed and gives
        // 0.
        try {
            return mService.check(map);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void linkToDeath() {
        try {
            // mService must already be set by asInterface. On death it is cleared and the manager
            // is asked to bind SDK_SERVICE again.
            mService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    mService = null;
                    // bind again
                    SDKServiceManager.getInstance().getService(SDKServiceManager.SDK_SERVICE, ISDKService.class);
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
