/*
 * Connects the call service binder to the shared proxy base. asInterface turns a raw binder into
 * the service interface, and linkToDeath registers a recipient that, when the remote process dies,
 * clears the service and asks the service manager to bind it again.
 */
package com.lanvilio.sdk.base.proxy;

import android.os.IBinder;
import android.os.RemoteException;

import com.lanvilio.sdk.ICallService;
import com.lanvilio.sdk.base.SDKServiceManager;

import java.util.Map;

public class CallServiceProxy extends AbsServiceProxy<ICallService> {
    @Override
    public void asInterface(IBinder binder) {
        mService = ICallService.Stub.asInterface(binder);
    }

    @Override
    public void linkToDeath() {
        try {
            mService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    mService = null;
                    // bind again
                    SDKServiceManager.getInstance().getService(SDKServiceManager.CALL_SERVICE, ICallService.class);
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int checkVersion(Map<String, String> map) {
        // Always reports 0 without contacting the service.
        return 0;
    }
}
