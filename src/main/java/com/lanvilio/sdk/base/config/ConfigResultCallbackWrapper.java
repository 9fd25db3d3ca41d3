/*
 * Wraps a YLConfigResultCallback so that its onSuccess or onFailure runs on the main thread rather
 * than on the thread that delivered the binder call. Each incoming result is wrapped in a message
 * that carries its Bundle and is posted to a Handler bound to the main Looper. That Handler then
 * picks the matching callback method by message code.
 */
package com.lanvilio.sdk.base.config;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ConfigResultCallbackWrapper extends IConfigResultCallback.Stub {
    private static final String TAG = ConfigResultCallbackWrapper.class.getSimpleName();
    private static final int MSG_FAIL = 0;
    private static final int MSG_SUCCESS = 1;


    private YLConfigResultCallback mYlConfigResultCallback;
    /**
     * Runs on the main thread. With a null callback, each result is dropped with a warning, and
     * any message code other than the two constants is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mYlConfigResultCallback == null) {
                Log.w(TAG, "handleMessage: the mActionCallback is null ,no callback is needed.");
                return;
            }

            switch (msg.what) {
                case MSG_FAIL:
                    mYlConfigResultCallback.onFailure((Bundle) msg.obj);
                    break;
                case MSG_SUCCESS:
                    mYlConfigResultCallback.onSuccess((Bundle) msg.obj);
                    break;
            }
        }
    };

    private ConfigResultCallbackWrapper() {
    }

    public ConfigResultCallbackWrapper(YLConfigResultCallback callback) {
        mYlConfigResultCallback = callback;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        mHandler.obtainMessage(MSG_SUCCESS, bundle).sendToTarget();
    }

    @Override
    public void onFailure(Bundle bundle) {
        mHandler.obtainMessage(MSG_FAIL, bundle).sendToTarget();
    }
}
