package com.lanvilio.sdk.base;

import android.os.Bundle;
import com.lanvilio.sdk.base.camera.YLPresetItem;

/**
 * What the SDK service reports to the SDK when the device's state changes.
 */
interface ISDKCallback {
    /** The config values that changed, key to new value. */
    void onConfigChanged(in Bundle config);

    void onRemoteMessage(String message);

    void onPresetListChanged(String cameraId, in List<YLPresetItem> presetList);

    void onFrameModeChanged(String cameraId, int mode);

    void onEXPButtonClick(String displayName, int buttonID);

    void onEXPButtonLongClick(String displayName, int buttonID);

    void onEXPConnectChanged(String displayName, boolean isConnected);

    void onEXPPageChanged(String displayName, int pageIndex);
}
