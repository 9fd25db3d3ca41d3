/*
 * Stands in for the LanviLio device's SDK service, which the device registers as
 * com.lanvilio.android.SDK_SERVICE and the SDK (com.lanvilio.sdk) calls over binder. It keeps the
 * device's state in memory and answers from it. Under Robolectric register it with
 * ShadowServiceManager.addBinderService("com.lanvilio.android.SDK_SERVICE", ISDKService.class, service).
 * What only the hardware does is a plain public method: pressButton, turnPage, connectDisplay,
 * sensorValues, remoteMessage, setPeopleInCamera, and die for the service's process dying.
 */
package com.lanvilio.android;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.URLUtil;

import com.lanvilio.sdk.ISDKService;
import com.lanvilio.sdk.base.IActionCallback;
import com.lanvilio.sdk.base.ISDKCallback;
import com.lanvilio.sdk.base.camera.YLPresetItem;
import com.lanvilio.sdk.base.config.IConfigResultCallback;
import com.lanvilio.sdk.base.device.YLDeviceInformation;
import com.lanvilio.sdk.base.device.YLPairedDevice;
import com.lanvilio.sdk.base.sensor.ISensorListener;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Answers each binder call from the public fields it keeps in memory, so a test can set them
 * before a call and read them after. The hardware methods change that state and report through
 * notifyCallbacks, which walks a copy of the registered SDK callbacks and drops any that throws
 * RemoteException, so removal during the loop is harmless. Config writes merge into one Bundle per
 * account, and onConfigChanged gets only the keys whose value differs from the stored one, and
 * only for DEFAULT_ACCOUNT. Actions answer through result, which skips a null IActionCallback and
 * reports every failure as FAILED. Preset edits change each Camera's TreeMap keyed by index and
 * then report the whole list in index order, while load, memory and temperature are read from the
 * JVM and machine the code runs on.
 */
public class SDKService extends ISDKService.Stub {
    public static final String SDK_VERSION = "1.0";
    /** The account that getBundleConfig reads and whose changes are reported. */
    public static final int DEFAULT_ACCOUNT = 1;
    /** The code every failed action reports. */
    public static final int FAILED = 1;
    public static final int UNPAIRED = 0;
    public static final int PAIRED = 1;
    public static final int UPGRADE_NONE = 0;
    public static final int UPGRADE_DONE = 1;
    public static final int UPGRADE_FAILED = 2;
    public static final int STOPPED = -1;
    public static final int MAX_DISPLAYS = 3;

    /** One camera of the device. */
    public static class Camera {
        public String name;
        public List<String> capabilities = new ArrayList<>(Arrays.asList("PAN_TILT", "PRESET", "FRAMING"));
        public TreeMap<Integer, YLPresetItem> presets = new TreeMap<>();
        public int framingMode;
        /** The direction it moves in, or STOPPED. */
        public int move = STOPPED;
        /** The preset it stands at, or -1. */
        public int preset = -1;

        Camera(String name) {
            this.name = name;
        }
    }

    /** One connected expansion display. */
    public static class Display {
        public int[] lights = new int[6];
        public int pages = 3;
        public int page;
    }

    public final List<String> capabilities = new ArrayList<>(Arrays.asList("CAMERA", "EXPANSION_DISPLAY"));
    /** Config values per account. */
    public final Map<Integer, Bundle> config = new HashMap<>();
    public boolean interactive = true;
    public int sleepTimeout = 600;
    /** What the device has done: reboots, resets, installs, upgrades. exportSystemLog writes it. */
    public final List<String> log = new ArrayList<>();
    public long timeOffset;
    public String timezone = TimeZone.getDefault().getID();
    public final List<YLPairedDevice> pairedDevices = new ArrayList<>();
    public final List<String> sentMessages = new ArrayList<>();
    public String firmwareVersion = "1.0.0";
    public int upgradeResult = UPGRADE_NONE;
    public boolean keyguard;
    public final Map<String, Camera> cameras = new LinkedHashMap<>();
    public int peopleInCamera;
    public boolean displayShown;
    public final Map<String, Display> displays = new LinkedHashMap<>();
    /** By binder, so a listener registered again is told once. */
    private final Map<IBinder, ISensorListener> mSensorListeners = new LinkedHashMap<>();
    private final List<ISDKCallback> mCallbacks = new ArrayList<>();
    private final List<DeathRecipient> mDeathRecipients = new ArrayList<>();

    public SDKService() {
        cameras.put("0", new Camera("Main camera"));
        displays.put("EXP1", new Display());
    }

    private interface Call {
        void on(ISDKCallback callback) throws RemoteException;
    }

    /** Tells every registered SDK callback; one whose process died is dropped. */
    private void notifyCallbacks(Call call) {
        for (ISDKCallback callback : new ArrayList<>(mCallbacks)) {
            try {
                call.on(callback);
            } catch (RemoteException e) {
                mCallbacks.remove(callback);
            }
        }
    }

    private static void result(IActionCallback callback, boolean success) throws RemoteException {
        if (callback == null) {
            return;
        }
        if (success) {
            callback.onSuccess();
        } else {
            callback.onFailure(FAILED);
        }
    }

    @Override
    public int check(Map map) {
        return SDK_VERSION.equals(map.get("sdkVersion")) ? 0 : 1;
    }

    @Override
    public List<String> getCapabilities() {
        return capabilities;
    }

    @Override
    public void registerSDKCallback(ISDKCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void addSensorListener(String sensorName, int capabilities, IBinder listener) {
        mSensorListeners.put(listener, ISensorListener.Stub.asInterface(listener));
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        mDeathRecipients.add(recipient);
    }

    // Config

    @Override
    public Bundle setBundleConfig(Bundle values, int accountId, IConfigResultCallback callback) throws RemoteException {
        Bundle stored = config.computeIfAbsent(accountId, id -> new Bundle());
        Bundle changed = new Bundle(values);
        for (String key : values.keySet()) {
            if (stored.containsKey(key) && Objects.equals(stored.get(key), values.get(key))) {
                changed.remove(key);
            }
        }
        stored.putAll(values);
        if (accountId == DEFAULT_ACCOUNT && !changed.isEmpty()) {
            notifyCallbacks(c -> c.onConfigChanged(changed));
        }
        // Every value is taken: the result holds no error codes.
        Bundle result = new Bundle();
        if (callback != null) {
            callback.onSuccess(result);
        }
        return result;
    }

    @Override
    public Bundle getBundleConfig(List<String> keyList, IConfigResultCallback callback) throws RemoteException {
        Bundle result = new Bundle(config.computeIfAbsent(DEFAULT_ACCOUNT, id -> new Bundle()));
        for (String key : new ArrayList<>(result.keySet())) {
            if (!keyList.contains(key)) {
                result.remove(key);
            }
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
        return result;
    }

    // Device

    @Override
    public void upgradeFirmware(String firmwarePath, IActionCallback callback) throws RemoteException {
        File firmware = new File(firmwarePath);
        upgradeResult = firmware.isFile() ? UPGRADE_DONE : UPGRADE_FAILED;
        if (upgradeResult == UPGRADE_DONE) {
            firmwareVersion = firmware.getName().replaceFirst("\\.[^.]*$", "");
            log.add("upgrade " + firmwareVersion);
        }
        result(callback, upgradeResult == UPGRADE_DONE);
    }

    @Override
    public int getUpgradeFirmwareResult() {
        return upgradeResult;
    }

    @Override
    public void reboot() {
        log.add("reboot");
        interactive = true;
    }

    @Override
    public void resetFactory() {
        resetUserSetting();
        pairedDevices.clear();
        log.add("reset factory");
    }

    @Override
    public void resetUserSetting() {
        config.clear();
        log.add("reset user settings");
    }

    @Override
    public boolean isInteractive() {
        return interactive;
    }

    @Override
    public void setScreenState(int displayId, boolean on) {
        interactive = on;
    }

    @Override
    public int getSleepTimeout() {
        return sleepTimeout;
    }

    @Override
    public void setSleepTimeout(int timeout) {
        sleepTimeout = timeout;
    }

    @Override
    public int getPairingState() {
        return pairedDevices.isEmpty() ? UNPAIRED : PAIRED;
    }

    @Override
    public int sendMessageToRemote(String message) {
        if (pairedDevices.isEmpty()) {
            return 0;
        }
        sentMessages.add(message);
        return 1;
    }

    @Override
    public int getControllerCount() {
        return pairedDevices.size();
    }

    @Override
    public void exportSystemLog(String filePath, IActionCallback callback) throws RemoteException {
        boolean written;
        try {
            Files.write(Paths.get(filePath), log);
            written = true;
        } catch (IOException e) {
            written = false;
        }
        result(callback, written);
    }

    @Override
    public void launchDeviceSettings() {
        log.add("settings");
    }

    @Override
    public void installApp(String filePath, IActionCallback callback) throws RemoteException {
        boolean installable = URLUtil.isNetworkUrl(filePath) || new File(filePath).canRead();
        if (installable) {
            log.add("install " + filePath);
        }
        result(callback, installable);
    }

    /** The device's clock. */
    public long currentTimeMillis() {
        return System.currentTimeMillis() + timeOffset;
    }

    @Override
    public boolean setSystemTime(long millisecond) {
        if (millisecond < 0) {
            return false;
        }
        timeOffset = millisecond - System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean setTimezone(String timezoneID) {
        if (!getAvailableTimezoneIDs().contains(timezoneID)) {
            return false;
        }
        timezone = timezoneID;
        return true;
    }

    @Override
    public List<String> getAvailableTimezoneIDs() {
        return Arrays.asList(TimeZone.getAvailableIDs());
    }

    /** The load of the machine it runs on, as a share of its processors. */
    @Override
    public float getCPUUsagePercent() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        return (float) Math.min(100, Math.max(0, os.getSystemLoadAverage()) * 100 / os.getAvailableProcessors());
    }

    @Override
    public float getMemoryUsagePercent() {
        Runtime runtime = Runtime.getRuntime();
        return 100f * (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
    }

    /** The first thermal zone of the machine it runs on, or 0 where there is none. */
    @Override
    public float getCPUTemperature() {
        try {
            return Integer.parseInt(Files.readAllLines(Paths.get("/sys/class/thermal/thermal_zone0/temp")).get(0).trim()) / 1000f;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public List<YLPairedDevice> getPairedDevices() {
        return new ArrayList<>(pairedDevices);
    }

    @Override
    public void pairWithRemoteDevice(boolean pair, String uuid, IActionCallback callback) throws RemoteException {
        YLPairedDevice device = null;
        for (YLPairedDevice d : pairedDevices) {
            if (Objects.equals(d.uuid, uuid)) {
                device = d;
            }
        }
        // Fails for a device already paired, or not paired when unpairing.
        boolean done = pair == (device == null);
        if (done && pair) {
            device = new YLPairedDevice();
            device.uuid = uuid;
            pairedDevices.add(device);
        } else if (done) {
            pairedDevices.remove(device);
        }
        result(callback, done);
    }

    @Override
    public YLDeviceInformation getDeviceInformation() {
        YLDeviceInformation information = new YLDeviceInformation();
        information.model = Build.MODEL;
        information.serialNumber = Build.SERIAL;
        information.firmwareVersion = firmwareVersion;
        return information;
    }

    @Override
    public void enterKeyguard() {
        keyguard = true;
    }

    // Camera

    @Override
    public List<String> getCameraCapability(String cameraId) {
        Camera camera = cameras.get(cameraId);
        return camera == null ? new ArrayList<>() : camera.capabilities;
    }

    private void presetsChanged(String cameraId) {
        List<YLPresetItem> presets = getPresetList(cameraId);
        notifyCallbacks(c -> c.onPresetListChanged(cameraId, presets));
    }

    @Override
    public boolean setPreset(YLPresetItem presetItem) {
        Camera camera = cameras.get(presetItem.cameraId);
        if (camera == null) {
            return false;
        }
        camera.presets.put(presetItem.index, presetItem);
        presetsChanged(presetItem.cameraId);
        return true;
    }

    @Override
    public boolean goToPreset(String cameraId, int index) {
        Camera camera = cameras.get(cameraId);
        if (camera == null || !camera.presets.containsKey(index)) {
            return false;
        }
        camera.move = STOPPED;
        camera.preset = index;
        return true;
    }

    @Override
    public boolean deletePreset(String cameraId, int index) {
        Camera camera = cameras.get(cameraId);
        if (camera == null || camera.presets.remove(index) == null) {
            return false;
        }
        presetsChanged(cameraId);
        return true;
    }

    @Override
    public int clearAllPresets(String cameraId) {
        Camera camera = cameras.get(cameraId);
        if (camera == null || camera.presets.isEmpty()) {
            return 0;
        }
        int count = camera.presets.size();
        camera.presets.clear();
        presetsChanged(cameraId);
        return count;
    }

    @Override
    public YLPresetItem getPreset(String cameraId, int index) {
        Camera camera = cameras.get(cameraId);
        return camera == null ? null : camera.presets.get(index);
    }

    @Override
    public int renamePreset(String cameraId, int index, String newName) {
        if (getPreset(cameraId, index) == null) {
            return 0;
        }
        // A new item: the old one may already be in a list handed out (in-process binder calls share objects).
        YLPresetItem renamed = new YLPresetItem();
        renamed.index = index;
        renamed.presetName = newName;
        renamed.cameraId = cameraId;
        setPreset(renamed);
        return 1;
    }

    @Override
    public List<YLPresetItem> getPresetList(String cameraId) {
        Camera camera = cameras.get(cameraId);
        return camera == null ? new ArrayList<>() : new ArrayList<>(camera.presets.values());
    }

    @Override
    public boolean canPanTilt(String cameraId) {
        return getCameraCapability(cameraId).contains("PAN_TILT");
    }

    @Override
    public void startMoving(String cameraId, int move) {
        Camera camera = cameras.get(cameraId);
        if (camera != null && canPanTilt(cameraId)) {
            camera.move = move;
            camera.preset = -1;
        }
    }

    @Override
    public void stopMoving(String cameraId) {
        Camera camera = cameras.get(cameraId);
        if (camera != null) {
            camera.move = STOPPED;
        }
    }

    @Override
    public void resetCameraPtz(String cameraId) {
        Camera camera = cameras.get(cameraId);
        if (camera != null) {
            camera.move = STOPPED;
            camera.preset = -1;
        }
    }

    @Override
    public int resetCamera(String cameraId) {
        if (!cameras.containsKey(cameraId)) {
            return 0;
        }
        resetCameraPtz(cameraId);
        setFramingMode(cameraId, 0);
        return 1;
    }

    @Override
    public String getCameraName(String cameraId) {
        Camera camera = cameras.get(cameraId);
        return camera == null ? null : camera.name;
    }

    @Override
    public int getFramingMode(String cameraId) {
        Camera camera = cameras.get(cameraId);
        return camera == null ? 0 : camera.framingMode;
    }

    @Override
    public boolean setFramingMode(String cameraId, int mode) {
        Camera camera = cameras.get(cameraId);
        if (camera == null) {
            return false;
        }
        if (camera.framingMode != mode) {
            camera.framingMode = mode;
            notifyCallbacks(c -> c.onFrameModeChanged(cameraId, mode));
        }
        return true;
    }

    @Override
    public int getNumberOfPeopleInCamera() {
        return peopleInCamera;
    }

    // Expansion displays

    @Override
    public void setEXPDisplayShow(boolean isShow) {
        displayShown = isShow;
    }

    /** Lights past the display's count are left out, missing ones keep their status. */
    @Override
    public void setEXPLightStatus(String displayName, int[] lightStatus) {
        Display display = displays.get(displayName);
        if (display != null) {
            System.arraycopy(lightStatus, 0, display.lights, 0, Math.min(lightStatus.length, display.lights.length));
        }
    }

    @Override
    public List<String> getEXPDisplayList() {
        return new ArrayList<>(displays.keySet());
    }

    @Override
    public int getEXPLightCount(String displayName) {
        Display display = displays.get(displayName);
        return display == null ? 0 : display.lights.length;
    }

    @Override
    public int getEXPMaxPageCount(String displayName) {
        Display display = displays.get(displayName);
        return display == null ? 0 : display.pages;
    }

    @Override
    public int getEXPCurrentPageIndex(String displayName) {
        Display display = displays.get(displayName);
        return display == null ? 0 : display.page;
    }

    @Override
    public int getExpansionDisplayMaxCount() {
        return MAX_DISPLAYS;
    }

    // What only the hardware does

    /** A button of an expansion display is pressed, briefly or long. */
    public void pressButton(String displayName, int buttonID, boolean longPress) {
        if (displays.containsKey(displayName)) {
            notifyCallbacks(c -> {
                if (longPress) {
                    c.onEXPButtonLongClick(displayName, buttonID);
                } else {
                    c.onEXPButtonClick(displayName, buttonID);
                }
            });
        }
    }

    /** An expansion display is turned to another of its pages. */
    public void turnPage(String displayName, int pageIndex) {
        Display display = displays.get(displayName);
        if (display != null && pageIndex >= 0 && pageIndex < display.pages && pageIndex != display.page) {
            display.page = pageIndex;
            notifyCallbacks(c -> c.onEXPPageChanged(displayName, pageIndex));
        }
    }

    /** An expansion display is plugged in (up to MAX_DISPLAYS) or unplugged. */
    public void connectDisplay(String displayName, boolean connected) {
        if (connected == displays.containsKey(displayName) || (connected && displays.size() >= MAX_DISPLAYS)) {
            return;
        }
        if (connected) {
            displays.put(displayName, new Display());
        } else {
            displays.remove(displayName);
        }
        notifyCallbacks(c -> c.onEXPConnectChanged(displayName, connected));
    }

    /** A room sensor reads values; every registered sensor listener is told. */
    public void sensorValues(String sensorName, int capabilities, float[] values) {
        for (ISensorListener listener : new ArrayList<>(mSensorListeners.values())) {
            try {
                listener.onValuesChanged(sensorName, capabilities, values);
            } catch (RemoteException e) {
                mSensorListeners.remove(listener.asBinder());
            }
        }
    }

    /** The paired remote sends a message. */
    public void remoteMessage(String message) {
        notifyCallbacks(c -> c.onRemoteMessage(message));
    }

    public void setPeopleInCamera(int count) {
        peopleInCamera = count;
    }

    /** The service's process dies: everyone linked to its death is told. */
    public void die() {
        for (DeathRecipient recipient : new ArrayList<>(mDeathRecipients)) {
            recipient.binderDied();
        }
    }
}
