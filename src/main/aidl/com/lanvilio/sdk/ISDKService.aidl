package com.lanvilio.sdk;

import android.os.Bundle;
import com.lanvilio.sdk.base.IActionCallback;
import com.lanvilio.sdk.base.ISDKCallback;
import com.lanvilio.sdk.base.camera.YLPresetItem;
import com.lanvilio.sdk.base.config.IConfigResultCallback;
import com.lanvilio.sdk.base.device.YLDeviceInformation;
import com.lanvilio.sdk.base.device.YLPairedDevice;

/**
 * The device's SDK service, registered as com.lanvilio.android.SDK_SERVICE.
 */
interface ISDKService {
    /** Checks the client's SDK version (key "sdkVersion"); 0 when the service supports it. */
    int check(in Map map);

    List<String> getCapabilities();

    void registerSDKCallback(ISDKCallback callback);

    /** The listener is an ISensorListener binder. */
    void addSensorListener(String sensorName, int capabilities, IBinder listener);

    // Config: the result is returned, and also given to the callback when there is one.
    Bundle setBundleConfig(in Bundle config, int accountId, IConfigResultCallback callback);

    Bundle getBundleConfig(in List<String> keyList, IConfigResultCallback callback);

    // Device
    void upgradeFirmware(String firmwarePath, IActionCallback callback);

    int getUpgradeFirmwareResult();

    void reboot();

    void resetFactory();

    void resetUserSetting();

    boolean isInteractive();

    void setScreenState(int displayId, boolean on);

    int getSleepTimeout();

    void setSleepTimeout(int timeout);

    int getPairingState();

    /** 0 when the message could not be sent. */
    int sendMessageToRemote(String message);

    int getControllerCount();

    void exportSystemLog(String filePath, IActionCallback callback);

    void launchDeviceSettings();

    void installApp(String filePath, IActionCallback callback);

    boolean setSystemTime(long millisecond);

    boolean setTimezone(String timezoneID);

    List<String> getAvailableTimezoneIDs();

    float getCPUUsagePercent();

    float getMemoryUsagePercent();

    float getCPUTemperature();

    List<YLPairedDevice> getPairedDevices();

    void pairWithRemoteDevice(boolean pair, String uuid, IActionCallback callback);

    YLDeviceInformation getDeviceInformation();

    void enterKeyguard();

    // Camera
    List<String> getCameraCapability(String cameraId);

    boolean setPreset(in YLPresetItem presetItem);

    boolean goToPreset(String cameraId, int index);

    boolean deletePreset(String cameraId, int index);

    /** The number of presets cleared. */
    int clearAllPresets(String cameraId);

    YLPresetItem getPreset(String cameraId, int index);

    /** 1 when renamed, 0 when there is no such preset. */
    int renamePreset(String cameraId, int index, String newName);

    List<YLPresetItem> getPresetList(String cameraId);

    boolean canPanTilt(String cameraId);

    void startMoving(String cameraId, int move);

    void stopMoving(String cameraId);

    void resetCameraPtz(String cameraId);

    int resetCamera(String cameraId);

    String getCameraName(String cameraId);

    int getFramingMode(String cameraId);

    boolean setFramingMode(String cameraId, int mode);

    int getNumberOfPeopleInCamera();

    // Expansion displays
    void setEXPDisplayShow(boolean isShow);

    void setEXPLightStatus(String displayName, in int[] lightStatus);

    List<String> getEXPDisplayList();

    int getEXPLightCount(String displayName);

    int getEXPMaxPageCount(String displayName);

    int getEXPCurrentPageIndex(String displayName);

    int getExpansionDisplayMaxCount();
}
