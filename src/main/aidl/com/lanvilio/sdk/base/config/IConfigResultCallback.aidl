package com.lanvilio.sdk.base.config;

import android.os.Bundle;

/**
 * Result of an asynchronous config set or get.
 */
interface IConfigResultCallback {
    void onSuccess(in Bundle bundle);

    void onFailure(in Bundle bundle);
}
