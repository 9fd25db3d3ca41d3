package com.lanvilio.sdk.base;

/**
 * Result of an asynchronous device action (install, upgrade, log export, pairing).
 */
interface IActionCallback {
    void onSuccess();

    void onFailure(int code);
}
