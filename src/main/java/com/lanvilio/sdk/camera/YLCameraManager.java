package com.lanvilio.sdk.camera;

import android.os.Handler;

import com.lanvilio.sdk.base.BaseManager;
import com.lanvilio.sdk.base.SDKCallbackImpl;
import com.lanvilio.sdk.base.camera.YLPresetItem;
import com.lanvilio.sdk.base.utils.SDKUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 云台相机管理类。
 *
 * <p/>
 * 使用此功能前，请通过{@link #hasCapability(String)}接口查询是否具备云台相机功能。
 *
 * <p/>
 * Every method below calls mService and catches any exception, including RemoteException. It
 * prints the exception and returns a fallback (false, null, an empty list, 0 or ""), so
 * callers cannot tell a failure from a real result of that value.
 */
public class YLCameraManager extends BaseManager {
    private static YLCameraManager sInstance;

    private YLCameraManager() {
    }

    /**
     * Lazily created singleton. Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized YLCameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new YLCameraManager();
        }
        return sInstance;
    }

    /**
     * 获取某个camera是否具有某个能力。
     *
     * @param cameraId       摄像头id
     * @param capabilityName 能力名称
     * @return true/false
     */
    public boolean hasCapability(String cameraId, String capabilityName) {
        try {
            // If the service returns a null capability collection, contains throws, the exception
            // is caught, and the result is false.
            return mService.getCameraCapability(cameraId).contains(capabilityName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean hasCapability(String capabilityName) {
        // Inherited check that takes no camera id, unlike the two-argument form above.
        return super.hasCapability(capabilityName);
    }

    /**
     * 设置当前摄像头的某个预置位。
     *
     * @param presetName 预置位名称
     * @return true表示设置成功，false表示设置失败
     */
    public boolean setPreset(String cameraId, int index, String presetName) {
        try {
            // A new item is built on each call, with index, name and camera id all set before it
            // is sent.
            YLPresetItem presetItem = new YLPresetItem();
            presetItem.index = index;
            presetItem.presetName = presetName;
            presetItem.cameraId = cameraId;
            return mService.setPreset(presetItem);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 调用某个预置位。
     *
     * @param index 预置位索引，一个索引对应一个的预置位信息
     * @return true表示调用成功，false表示调用失败
     */
    public boolean goToPreset(String cameraId, int index) {
        try {
            return mService.goToPreset(cameraId, index);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除当前摄像头的某个预置位。
     *
     * @param index 预置位索引，一个索引对应一个预置位信息
     * @return true表示删除成功，false表示删除失败
     */
    public boolean deletePreset(String cameraId, int index) {
        try {
            return mService.deletePreset(cameraId, index);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 清除当前摄像头的所有预置位。
     *
     * @return true表示清除成功，false表示清除失败
     */
    public boolean clearAllPresets(String cameraId) {
        try {
            int ret = mService.clearAllPresets(cameraId);
            // Only a positive return counts as success. Both 0 and negative values map to false.
            return ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据当前摄像头的某个索引获取相机预置项信息。
     *
     * @param index 预置项索引
     * @return 预置项，包括了预置位索引与名称
     */
    public YLPresetItem getPreset(String cameraId, int index) {
        try {
            // Returns null on failure, so callers must check before use.
            return mService.getPreset(cameraId, index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 更新当前摄像头的预置位集合中的预置位名称信息。
     *
     * @param index   预置位索引，一个索引对应一个的预置位信息
     * @param newName 预置位新名称
     * @return true表示重命名成功，false表示重命名失败
     */
    public boolean renamePreset(final String cameraId, final int index, final String newName) {
        try {
            int ret = mService.renamePreset(cameraId, index, newName);
            return ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取当前摄像头的预置位集合。
     *
     * @return 预置位集合, 每个预置位信息: 包含了预置位索引与名称。
     */
    public List<YLPresetItem> getPresetList(String cameraId) {
        try {
            return mService.getPresetList(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
            // Failure yields a new empty list, which looks the same as a camera with no presets.
            return new ArrayList<>();
        }
    }

    /**
     * 注册监听。
     *
     * @param l       监听器。
     * @param handler 回调给onXXX接口的消息循环处理器。
     */
    public void registerCameraListener(CameraListener l, Handler handler) {
        // A new HandlerExecutor is created on each registration, so callbacks run on the given
        // handler's thread.
        SDKCallbackImpl.getInstance().registerSDKCallback(l, new SDKUtil.HandlerExecutor(handler));
    }

    /**
     * 注销监听。
     *
     * @param l 监听器。
     */
    public void unregisterCameraListener(CameraListener l) {
        SDKCallbackImpl.getInstance().unregisterSDKCallback(l);
    }

    /**
     * 此camera是否支持左右上下控制pan/tilt
     *
     * @return true/false
     */
    public boolean canPanTilt(String cameraId) {
        try {
            return mService.canPanTilt(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 开始移动。
     *
     * @param cameraId 摄像头id
     * @param move     移动方向
     */
    public void startMoving(String cameraId, int move) {
        try {
            // No result is returned and failures are only printed, so the caller cannot tell
            // whether movement started.
            mService.startMoving(cameraId, move);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束移动。
     *
     * @param cameraId 摄像头id
     */
    public void stopMoving(String cameraId) {
        try {
            mService.stopMoving(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将camera复位。
     *
     * @param cameraId 摄像头id
     */
    public void resetPTZ(String cameraId) {
        try {
            mService.resetCameraPtz(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int resetCamera(String cameraId) {
        try {
            return mService.resetCamera(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 0 on failure, which is indistinguishable from a service result of 0.
        return 0;
    }

    /**
     * 获取camera名字, 比如"摄像头1"、"主摄像头"等。
     *
     * @param cameraId 摄像头id
     */
    public String getCameraName(String cameraId) {
        try {
            return mService.getCameraName(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty string on failure, not null.
        return "";
    }

    public int getFramingMode(String cameraId) {
        try {
            return mService.getFramingMode(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean setFramingMode(String cameraId, final int mode) {
        try {
            return mService.setFramingMode(cameraId,mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes no camera id, so the count is not per camera. Returns 0 on failure.
     */
    public int getNumberOfPeopleInCamera() {
        try {
            return mService.getNumberOfPeopleInCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 与摄像头相关的监听器
     */
    public static abstract class CameraListener {
        /**
         * 某个camera的preset列表发生改变。
         * @param cameraId 摄像头id
         * @param presetList 预置列表
         */
        public void onPresetListChanged(String cameraId, List<YLPresetItem> presetList) {
        }

        /**
         * Default implementations do nothing, so subclasses override only the callbacks they need.
         */
        public void onFrameModeChanged(String cameraId, int mode) {
        }
    }
}
