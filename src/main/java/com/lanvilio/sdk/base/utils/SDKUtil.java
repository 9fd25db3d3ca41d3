/*
 * Adapts an Android Handler to the Executor interface, so a listener's callbacks can run on a
 * chosen looper thread.
 */
package com.lanvilio.sdk.base.utils;

import android.os.Handler;

import java.util.concurrent.Executor;

public class SDKUtil {
    /**
     * Runs each task on the given Handler's thread.
     */
    public static class HandlerExecutor implements Executor {
        private final Handler mHandler;

        public HandlerExecutor(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    }
}
