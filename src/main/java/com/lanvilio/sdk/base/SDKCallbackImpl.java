package com.lanvilio.sdk.base;

import android.os.Bundle;

import com.lanvilio.sdk.ISDKService;
import com.lanvilio.sdk.base.camera.YLPresetItem;
import com.lanvilio.sdk.camera.YLCameraManager;
import com.lanvilio.sdk.config.YLConfigManager;
import com.lanvilio.sdk.device.YLDeviceManager;
import com.lanvilio.sdk.expansiondisplay.YLExpansionDisplayManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Receives the SDK service's callbacks over Binder and hands each one to the registered listeners
 * of the matching kind. Each key is a listener and its value is the Executor that runs that
 * listener's callback.
 */
public class SDKCallbackImpl extends ISDKCallback.Stub {
    private static SDKCallbackImpl sInstance;
    private final HashMap<Object, Executor> mListeners = new HashMap<>();

    private SDKCallbackImpl() {
        try {
            ISDKService sdkService = SDKServiceManager.getInstance().getService(SDKServiceManager.SDK_SERVICE, ISDKService.class);
            sdkService.registerSDKCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized SDKCallbackImpl getInstance() {
        if (sInstance == null) {
            sInstance = new SDKCallbackImpl();
        }
        return sInstance;
    }

    public void registerSDKCallback(Object l, Executor executor) {
        if (l != null) {
            mListeners.put(l, executor);
        }
    }

    public void unregisterSDKCallback(Object l) {
        if (l != null) {
            mListeners.remove(l);
        }
    }

    /**
     * Runs call on each listener of the given kind, on that listener's executor. The loop runs
     * over a copy, so it sees the listeners as they were when the callback arrived.
     */
    @SuppressWarnings("unchecked")
    private <T> void dispatch(Class<T> kind, Consumer<T> call) {
        HashMap<Object, Executor> map = (HashMap<Object, Executor>) mListeners.clone();
        for (Map.Entry<Object, Executor> entry : map.entrySet()) {
            if (kind.isInstance(entry.getKey())) {
                final T l = kind.cast(entry.getKey());
                entry.getValue().execute(() -> call.accept(l));
            }
        }
    }

    @Override
    public void onConfigChanged(Bundle config) {
        dispatch(YLConfigManager.ConfigChangedListener.class, l -> {
            // Only the changed keys this listener listens to, and no call when none of them changed.
            Bundle changed = new Bundle(config);
            for (String key : config.keySet()) {
                if (!l.mListeningKeyList.contains(key)) {
                    changed.remove(key);
                }
            }
            if (!changed.isEmpty()) {
                l.onConfigChanged(changed);
            }
        });
    }

    @Override
    public void onRemoteMessage(String message) {
        dispatch(YLDeviceManager.RemoteMessageCallback.class, l -> l.handleMessage(message));
    }

    @Override
    public void onPresetListChanged(String cameraId, List<YLPresetItem> presetList) {
        dispatch(YLCameraManager.CameraListener.class, l -> l.onPresetListChanged(cameraId, presetList));
    }

    @Override
    public void onFrameModeChanged(String cameraId, int mode) {
        dispatch(YLCameraManager.CameraListener.class, l -> l.onFrameModeChanged(cameraId, mode));
    }

    @Override
    public void onEXPButtonClick(String displayName, int buttonID) {
        dispatch(YLExpansionDisplayManager.ExpansionDisplayStatusChangedListener.class, l -> l.onButtonClick(displayName, buttonID));
    }

    @Override
    public void onEXPButtonLongClick(String displayName, int buttonID) {
        dispatch(YLExpansionDisplayManager.ExpansionDisplayStatusChangedListener.class, l -> l.onButtonLongClick(displayName, buttonID));
    }

    @Override
    public void onEXPConnectChanged(String displayName, boolean isConnected) {
        dispatch(YLExpansionDisplayManager.ExpansionDisplayStatusChangedListener.class, l -> l.onExpansionDisplayConnectChanged(displayName, isConnected));
    }

    @Override
    public void onEXPPageChanged(String displayName, int pageIndex) {
        dispatch(YLExpansionDisplayManager.ExpansionDisplayStatusChangedListener.class, l -> l.onPageChanged(displayName, pageIndex));
    }
}
