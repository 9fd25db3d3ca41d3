package com.lanvilio.sdk.base;

/**
 * Result of an asynchronous device action, delivered on the main thread.
 */
public interface YLActionCallback {
    void onSuccess();

    /**
     * @param code the failure code; the SDK itself reports 1 for a file it cannot install
     */
    void onFailure(int code);
}
