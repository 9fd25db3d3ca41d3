package com.lanvilio.sdk.base.room;

import android.os.IBinder;
import android.util.Log;

import com.lanvilio.sdk.ISDKService;
import com.lanvilio.sdk.base.SDKServiceManager;
import com.lanvilio.sdk.base.sensor.ISensorListener;
import com.lanvilio.sdk.base.utils.RoomUtils;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Receives sensor callbacks from the SDK service over Binder and hands them to registered
 * listeners. Each key is a listener and its value is the Executor that runs that listener's
 * callback.
 */
public class RoomStatusListeners extends ISensorListener.Stub implements IBinder.DeathRecipient {
    private final static String TAG = RoomStatusListeners.class.getSimpleName();
    private final HashMap<Object, Executor> mListeners = new HashMap<>();
    private final SDKServiceManager mSDKServiceManager;
    private boolean mRegistered;

    // Singleton pattern, thread safe
    private RoomStatusListeners() {
        mSDKServiceManager = SDKServiceManager.getInstance();
        try {
            ISDKService sdkService = mSDKServiceManager.getService(SDKServiceManager.SDK_SERVICE, ISDKService.class);
            // Registers with a null sensor name and 0 capabilities. Any exception is caught and
            // printed, so creating the singleton never fails even when the service cannot be
            // reached; the next addListener registers then. Linked to the service's death, so
            // binderDied registers again.
            sdkService.addSensorListener(null, 0, this);
            sdkService.asBinder().linkToDeath(this, 0);
            mRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void addListener(Object l, Executor executor) {
        if (!mRegistered) {
            binderDied();
        }
        if (l != null) {
            mListeners.put(l, executor);
            Log.i(TAG, "addListener, current size: " + mListeners.size());
        }
    }

    public synchronized void removeListener(Object l) {
        if (l != null) {
            mListeners.remove(l);
            Log.i(TAG, "removeListener, current size: " + mListeners.size());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onValuesChanged(final String sensorName, final int capabilities, final float[] values) {
        // The loop runs over a shallow copy, so it sees the listener set as it was when this
        // callback arrived.
        HashMap<Object, Executor> map;
        synchronized (this) {
            map = (HashMap<Object, Executor>) mListeners.clone();
        }
        for (Object l : map.keySet()) {
            // Only YLRoomStatusListener keys are notified. Other objects stay in the map but are
            // skipped.
            if (l instanceof YLRoomStatusListener) {
                Executor executor = map.get(l);
                // Only the first value is forwarded. A null or empty array sends -1, so {3.0, 7.0}
                // gives 3.0 and {} gives -1.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ((YLRoomStatusListener) l).onStatusChanged(RoomUtils.getRoomCapability(capabilities), values != null && values.length != 0 ? values[0] : -1);
                    }
                });
            }
        }
    }

    @Override
    public void onStateChanged(String sensorName, int capabilities, int state) {
        // State changes are not forwarded to room status listeners
    }


    @Override
    public synchronized void binderDied() {
        mRegistered = false;
        try {
            ISDKService sdkService = mSDKServiceManager.getService(SDKServiceManager.SDK_SERVICE, ISDKService.class);
            // Fetches the service again and re-registers this same object, using the same
            // arguments as the constructor, and watches the new service's death too.
            sdkService.addSensorListener(null, 0, this);
            sdkService.asBinder().linkToDeath(this, 0);
            mRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static RoomStatusListeners getInstance() {
        return SingleInstanceHolder.INSTANCE;
    }

    /**
     * The holder class is only initialised on the first getInstance call, and the JVM runs that
     * initialisation once.
     */
    private static final class SingleInstanceHolder {
        static final RoomStatusListeners INSTANCE = new RoomStatusListeners();
    }
}
