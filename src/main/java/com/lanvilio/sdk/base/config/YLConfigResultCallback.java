package com.lanvilio.sdk.base.config;

import android.os.Bundle;

/**
 * Result of an asynchronous config set or get, delivered on the main thread.
 */
public interface YLConfigResultCallback {
    void onSuccess(Bundle bundle);

    void onFailure(Bundle bundle);
}
