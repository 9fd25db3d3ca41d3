package com.lanvilio.sdk.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Hands results from the binder side to a YLActionCallback by re-posting them on the main looper,
 * so onSuccess and onFailure run on the main thread rather than the binder thread.
 */
public class ActionCallbackWrapper extends IActionCallback.Stub {
    private static final String TAG = ActionCallbackWrapper.class.getSimpleName();
    private static final int MSG_FAIL = 0;
    private static final int MSG_SUCCESS = 1;

    private YLActionCallback mActionCallback;
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mActionCallback == null) {
                Log.w(TAG, "handleMessage: the mActionCallback is null ,no callback is needed.");
                return;
            }

            switch (msg.what) {
                case MSG_FAIL:
                    mActionCallback.onFailure(msg.arg1);
                    break;
                case MSG_SUCCESS:
                    mActionCallback.onSuccess();
                    break;
            }
        }
    };

    public ActionCallbackWrapper(YLActionCallback callback) {
        mActionCallback = callback;
    }

    @Override
    public void onSuccess() {
        mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
    }

    @Override
    public void onFailure(int code) {
        mHandler.obtainMessage(MSG_FAIL, code, 0).sendToTarget();
    }
}
