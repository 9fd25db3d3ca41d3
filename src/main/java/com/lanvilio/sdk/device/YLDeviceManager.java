/*
 * Exposes device control (firmware upgrade, power and screen state, sleep timeout, pairing, remote
 * messages, time and timezone, CPU and memory statistics, log export and app install) through a
 * lazily created singleton whose methods forward to the inherited mService. Every call to mService
 * sits in a try block that catches any exception and prints it. After that, the method returns a
 * fallback (0, false, an empty list or null) or, for callback-based actions, reports failure code
 * 1 through an ActionCallbackWrapper. installApp carries most of the local logic: it checks the
 * path, then copies files under the app-private data directories to a shared directory on a
 * background thread before asking the service to install the copy.
 */
package com.lanvilio.sdk.device;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.lanvilio.sdk.base.ActionCallbackWrapper;
import com.lanvilio.sdk.base.BaseManager;
import com.lanvilio.sdk.base.SDKCallbackImpl;
import com.lanvilio.sdk.base.YLActionCallback;
import com.lanvilio.sdk.base.device.YLDeviceInformation;
import com.lanvilio.sdk.base.device.YLPairedDevice;
import com.lanvilio.sdk.base.utils.SDKUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备管理类，获取设备状态、CPU、Memory、设定时区、CPU温度等
 */
public class YLDeviceManager extends BaseManager {
    // 外置存储上的App绝对路径
    private static final String SDCARD_APK_PATH = Environment.getExternalStorageDirectory() + "/Download/LanvilioSDK/";

    // Tmp App绝对路径
    private static final String TMP_APK_PATH = "/tmp/LanvilioSDK/";

    /**
     * Created on the first getInstance call and then kept; no other code in this class assigns it.
     */
    private static YLDeviceManager sInstance;

    private static final int EXECUTE_SUCCESS = 1;  //执行成功，对应接口中的 true
    private static final int EXECUTE_FAILED = 0;   //执行失败，对应接口中的 false

    public static final String ACTION_DEVICE_PAIRING_STATE_CHANGED
            = "com.lanvilio.sdk.intent.action.DEVICE_PAIRING_STATE_CHANGED";

    private YLDeviceManager() {
    }

    /**
     * Synchronized so two threads calling at the same moment cannot each build their own instance;
     * every later call returns the same object.
     */
    public static synchronized YLDeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new YLDeviceManager();
        }
        return sInstance;
    }

    /**
     * 远端消息回调
     */
    public static abstract class RemoteMessageCallback {
        /**
         * Empty default body, so a subclass that does not override it silently ignores incoming
         * messages.
         */
        public void handleMessage(String message){};
    }

    /**
     * 固件升级操作
     * @param firmwarePath 升级包路径
     * @param callback 升级回调
     */
    public void upgradeFirmware(String firmwarePath, YLActionCallback callback){
        // Any exception is printed and the callback told of failure (1); nothing is rethrown.
        try {
            ActionCallbackWrapper callbackWrapper = new ActionCallbackWrapper(callback);
            mService.upgradeFirmware(firmwarePath, callbackWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            // A new wrapper around the same callback is built here because the one declared in the
            // try block is out of scope in the catch.
            new ActionCallbackWrapper(callback).onFailure(1);
        }
    }

    /**
     * 获取固件升级结果
     * @return 当前的升级状态，出错时返回0
     */
    public int getUpgradeFirmwareResult() {
        try {
            // 0 is also returned on any exception, so a caller cannot tell a failed query from a
            // real status of 0.
            return mService.getUpgradeFirmwareResult();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

     /** 重启设备 */
    public void reboot(){
        try {
            mService.reboot();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 重置出厂设置 */
    public void resetFactory(){
        try {
            mService.resetFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 重置用户设置 */
    public void resetUserSettings(){
        try {
            mService.resetUserSetting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 判断设备是否在屏幕唤醒状态 */
    public boolean isInteractive(){
        try {
            return mService.isInteractive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 唤醒设备 */
    public void wakeUp(){
        try {
            // Same service call as goToSleep, differing only in the boolean: true here wakes the
            // screen, false there puts the device to sleep.
            mService.setScreenState(0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 设备进入休眠状态 */
    public void goToSleep(){
        try {
            mService.setScreenState(0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   /** 返回距离休眠的预设时间 */
    public int getSleepTimeout(){
        try {
            return mService.getSleepTimeout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** 设置系统休眠时间
     *  @param [timeout] 休眠时间，不能小于0
     */
    public void setSleepTimeout(int timeout){
        // Checked before the try block so the IllegalArgumentException reaches the caller instead
        // of being caught; 0 passes the check, e.g. -1 throws while 0 is forwarded.
        if(timeout < 0)
            throw new IllegalArgumentException("Not allow time < 0");
        try {
            mService.setSleepTimeout(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 返回当前配对状态 */
    public int getPairingState() {
        try {
            return mService.getPairingState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** 发送消息给已配对的终端 */
    public boolean sendMessageToRemote(String message) {
        try {
            // Any result other than EXECUTE_FAILED (0) counts as sent, so 1 and also e.g. 2 or -1
            // give true.
            return (mService.sendMessageToRemote(message) != EXECUTE_FAILED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getControllerCount() {
        try {
            return mService.getControllerCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** 注册远端消息回调 */
    public void registerRemoteMessageCallback(RemoteMessageCallback uiCallback, Handler handler) {
        // The handler is wrapped in SDKUtil.HandlerExecutor and the pair is registered on the
        // shared SDKCallbackImpl; unregistering needs the very same callback object.
        SDKCallbackImpl.getInstance().registerSDKCallback(uiCallback, new SDKUtil.HandlerExecutor(handler));
    }

    /** 注销远端消息回调 */
    public void unregisterRemoteMessageCallback(RemoteMessageCallback uiCallback) {
        SDKCallbackImpl.getInstance().unregisterSDKCallback(uiCallback);
    }

    /** 异步导出系统log */
    public void exportSystemLog(String filePath, YLActionCallback callback){
        try {
            ActionCallbackWrapper callbackWrapper = new ActionCallbackWrapper(callback);
            mService.exportSystemLog(filePath, callbackWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            // Failure code 1 is reported on the caller's thread when the service call itself
            // throws.
            new ActionCallbackWrapper(callback).onFailure(1);
        }
    }

    /** 进入设备设置页面 */
    public void launchDeviceSettings(){
        try {
            mService.launchDeviceSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs an APK along one of three paths: a non-.apk path fails with code 1, a path outside
     * /data/user/ and /data/data/ (or a network URL) goes straight to the service, and a private
     * path is first copied off the caller thread. Example: /data/data/pkg/files/app.apk is copied
     * to Download/LanvilioSDK/installApp-<millis>.apk on external storage and that copy is
     * installed, while /sdcard/app.apk is installed in place.
     */
    public void installApp(final String filePath,final  YLActionCallback callback){
        // One wrapper is shared by every branch, including the background thread, so failures
        // found during the copy are reported from that thread rather than the caller's.
        final ActionCallbackWrapper wrapper = new ActionCallbackWrapper(callback);

        // 检查是否是安装包路径
        if(!isApkFile(filePath)){
            wrapper.onFailure(1);
            return;
        }

        // 非私有目录文件直接安装
        if(!isPrivateFile(filePath)){
            try {
                mService.installApp(filePath, wrapper);
            } catch (Exception e) {
                e.printStackTrace();
                wrapper.onFailure(1);
            }
            return;
        }

        // Private类型文件先拷贝到外置存储或Tmp目录再安装
        new Thread(){
            @Override
            public void run() {
               // The name is built from the current time in milliseconds, so repeated installs
               // normally write to separate files.
               String apkName = "installApp-" + System.currentTimeMillis() + ".apk";
               File destFile;

               // 如果外置存储可用，就使用它
               if (isAvailableDir(SDCARD_APK_PATH)){
                   destFile = new File(SDCARD_APK_PATH, apkName);
               } else if (isAvailableDir(TMP_APK_PATH)){
                   destFile =  new File(TMP_APK_PATH, apkName);
               } else{
                   wrapper.onFailure(1);
                   return;
               }

               File sourceFile = new File(filePath);
                // Logs whether the source exists and is readable and writable, under the
                // BaseManager tag, to help trace copy failures.
                Log.d("BaseManager", "installApp: source:"+ sourceFile.exists() +
                        " r:" + sourceFile.canRead() + " w:" + sourceFile.canWrite());

               // try-with-resources closes both channels even when the transfer throws; the whole
               // source size is requested in one transferFrom call starting at offset 0.
               try(FileChannel inputChannel = new FileInputStream(sourceFile).getChannel();
                   FileChannel outputChannel = new FileOutputStream(destFile).getChannel()){
                   outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
               } catch (IOException e) {
                   e.printStackTrace();
                   wrapper.onFailure(1);
                   return;
               }

               try {
                   // The service receives the copy's path, not the private original.
                   mService.installApp(destFile.getPath(), wrapper);
               } catch (Exception e) {
                   e.printStackTrace();
                   wrapper.onFailure(1);
               }
            }
        }.start();
    }

    /** 设置系统时间 */
    public boolean setSystemTime(long millisecond){
        try {
            return mService.setSystemTime(millisecond);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 设置时区 */
    public boolean setTimezone(String timezoneID){
        try {
            return mService.setTimezone(timezoneID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 获取有效的时区列表 */
    public List<String> getAvailableTimezoneIDs(){
        try {
            return mService.getAvailableTimezoneIDs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /** 返回当前CPU使用率的百分比 */
    public float getCPUUsagePercent(){
        try {
            return mService.getCPUUsagePercent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** 返回当前memory使用率的百分比 */
    public float getMemoryUsagePercent(){
        try {
            return mService.getMemoryUsagePercent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** 返回当前CPU的温度 */
    public  float getCPUTemperature(){
        try {
            return mService.getCPUTemperature();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取所有已配对的设备
     * @return 已配对的设备列表
     */
    public List<YLPairedDevice> getPairedDevices(){
        try {
            return mService.getPairedDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to a new empty list, so callers can iterate the result without a null check.
        return new ArrayList<>();
    }

    /** 配对指定的设备 */
    public void pairWithRemoteDevice(String uuid, YLActionCallback callback){
        try {
            ActionCallbackWrapper callbackWrapper = new ActionCallbackWrapper(callback);
            mService.pairWithRemoteDevice(true, uuid, callbackWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            new ActionCallbackWrapper(callback).onFailure(1);
        }
    }

    /** 取消指定设备的配对 */
    public void unpairFromRemoteDevice(String uuid){
        try {
            // No callback is passed, so the caller gets no result for the unpair.
            mService.pairWithRemoteDevice(false, uuid, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断文件是否是Apk
    private boolean isApkFile(String filePath){
        // Empty or null paths are rejected; only the exact suffixes .apk and .APK pass, so a
        // mixed-case name such as app.Apk is refused.
        if(TextUtils.isEmpty(filePath)){
            return false;
        }
        return filePath.endsWith(".apk") || filePath.endsWith(".APK");
    }

    // 是否是手机私有目录存储的文件
    private boolean isPrivateFile(String filePath){
        // Network URLs are never treated as private, so an http or https path skips the copy and
        // goes straight to the service.
        if(TextUtils.isEmpty(filePath) || URLUtil.isNetworkUrl(filePath)){
            return false;
        }
        return filePath.startsWith("/data/user/") ||
                filePath.startsWith("/data/data/");
    }

    // Dir是否可写，不存在时尝试创建
    private boolean isAvailableDir(String dirPath){
        if(TextUtils.isEmpty(dirPath))
            return false;

        File file = new File(dirPath);
        // An existing writable directory is accepted at once.
        if(file.exists() && file.canWrite())
            return true;
        // mkdir creates only the last path element, so it returns false when a parent is missing;
        // an existing but unwritable path ends in false.
        if(!file.exists())
            return file.mkdir();
        return false;
    }

    public YLDeviceInformation getDeviceInformation() {
        try {
            return mService.getDeviceInformation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null on failure, unlike the list getters, which fall back to an empty list.
        return null;
    }

    public void enterKeyguard() {
        try {
            mService.enterKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
