package com.lanvilio.sdk.config;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvilio.sdk.base.BaseManager;
import com.lanvilio.sdk.base.SDKCallbackImpl;
import com.lanvilio.sdk.base.config.ConfigResultCallbackWrapper;
import com.lanvilio.sdk.base.config.YLConfigResultCallback;
import com.lanvilio.sdk.base.utils.SDKUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置管理器。
 *
 * <p/>
 * 该配置管理器除了提供和bundle的set/get方法，还提供简单数据（String/int/Boolean）的set/get方法，便于使用。另外，提供配置改变监听器。
 *
 * <p/>
 * Overloads that take no accountId use account id 1.
 */
public class YLConfigManager extends BaseManager {
    private static YLConfigManager sInstance;

    private YLConfigManager() {
    }

    public static synchronized YLConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new YLConfigManager();
        }
        return sInstance;
    }

    /**
     * 同步设置配置参数。
     *
     * <p/>
     * 此处有同步和异步方式设置，取决于是否传递回调对象。
     *
     * @param config 配置项
     * @return 输出参数，若只表达是否成功，返回的bundle对象keySet为空。若无返回值，则返回null。
     */
    public Bundle setBundleConfig(Bundle config) {
        return setBundleConfig(config, 1);
    }

    /**
     * 同步设置配置参数。
     *
     * <p/>
     * 此处有同步和异步方式设置，取决于是否传递回调对象。
     *
     * @param config 配置项
     * @return 输出参数，若只表达是否成功，返回的bundle对象keySet为空。若无返回值，则返回null。
     */
    public Bundle setBundleConfig(Bundle config, int accountId) {
        try {
            // Passing a null callback selects the synchronous path, and the result bundle is
            // returned directly. Returns null on any exception.
            return mService.setBundleConfig(config, accountId, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 同步设置bundle参数，可以是多个配置项，正常情况下bundle中只保存一个配置项。
     *
     * @param bundle    配置项
     * @param accountId 帐号id
     * @return 设置的错误码
     */
    private int setSimpleDataConfig(Bundle bundle, int accountId) {
        // 调用同步接口，等待返回
        try {
            // Return codes: -1 for a null result or an exception, and 0 for an empty result
            // bundle. Otherwise the int stored under the first key iterated is returned, e.g.
            // {"k": 5} gives 5. With several keys, only one value is read.
            Bundle result = setBundleConfig(bundle, accountId);
            if (result == null) {
                return -1;
            }
            if (result.keySet().size() == 0) {
                return 0;
            } else {
                for (String key : result.keySet()) {
                    // 返回的错误码以key-value的方式存储，通过key获取value，即可获取对应配置项的设置结果
                    return result.getInt(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 异步设置配置参数。
     *
     * <p/>
     * 此处有同步和异步方式设置，取决于是否传递回调对象。
     *
     * @param config   配置bundle
     * @param callback 回调
     */
    public void setBundleConfigAsync(Bundle config, int accountId, YLConfigResultCallback callback) {
        try {
            // If the call throws, the exception is only printed, so callers must not depend on the
            // callback always arriving.
            ConfigResultCallbackWrapper configResultCallbackWrapper = new ConfigResultCallbackWrapper(callback);
            mService.setBundleConfig(config, accountId, configResultCallbackWrapper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bundle getBundleConfig(List keyList) {
        try {
            return mService.getBundleConfig(keyList, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unchecked cast: the value under the first key in the returned bundle is handed back as T, or
     * defaultValue if the bundle is null or empty. A wrong stored type only fails in the caller.
     * For getIntConfig or getBooleanConfig, a stored null throws when it is unboxed.
     */
    private <T> T getBundleConfig(String key, T defaultValue) {
        // 同步获取，等待返回
        T result = defaultValue;

        List<String> keyList = new ArrayList<>();
        keyList.add(key);
        Bundle bundle = getBundleConfig(keyList);
        if (bundle != null) {
            for (String k : bundle.keySet()) {
                result = (T) bundle.get(k);
                break;
            }
        }
        return result;
    }

    public void getBundleConfigAsync(List keyList, YLConfigResultCallback callback) {
        try {
            ConfigResultCallbackWrapper configResultCallbackWrapper = new ConfigResultCallbackWrapper(callback);
            mService.getBundleConfig(keyList, configResultCallbackWrapper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步设置String类型数据。
     *
     * @param key   配置项key
     * @param value 配置项value
     * @return 错误码
     */
    public int setStringConfig(String key, String value) {
        return setStringConfig(key, value, 1);
    }

    /**
     * 同步设置String类型数据。
     *
     * @param key   配置项key
     * @param value 配置项value
     * @return 错误码
     */
    public int setStringConfig(String key, String value, int accountId) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return setSimpleDataConfig(bundle, accountId);
    }

    /**
     * 获取String类型数据。
     *
     * @param key 配置项key
     * @return value
     */
    public String getStringConfig(String key, String defaultValue) {
        return getBundleConfig(key, defaultValue);
    }

    /**
     * 同步设置int类型数据。
     *
     * @param key   配置项key
     * @param value 配置项value
     * @return 错误码
     */
    public int setIntConfig(String key, int value) {
        return setIntConfig(key, value, 1);
    }

    /**
     * 同步设置int类型数据。
     *
     * @param key   配置项key
     * @param value 配置项value
     * @return 错误码
     */
    public int setIntConfig(String key, int value, int accountId) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return setSimpleDataConfig(bundle, accountId);
    }

    /**
     * 获取int类型数据。
     *
     * @param key 配置项key
     * @return value
     */
    public int getIntConfig(String key, int defaultValue) {
        return getBundleConfig(key, defaultValue);
    }

    /**
     * 同步设置boolean类型数据。
     *
     * @param key   配置项key
     * @param value 配置项value
     * @return 错误码
     */
    public int setBooleanConfig(String key, boolean value) {
        return setBooleanConfig(key, value, 1);
    }

    /**
     * 同步设置boolean类型数据。
     *
     * @param key   配置项key
     * @param value 配置项value
     * @return 错误码
     */
    public int setBooleanConfig(String key, boolean value, int accountId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        return setSimpleDataConfig(bundle, accountId);
    }

    /**
     * 获取boolean类型数据。
     *
     * @param key 配置项key
     * @return value
     */
    public boolean getBooleanConfig(String key, boolean defaultValue) {
        return getBundleConfig(key, defaultValue);
    }

    /**
     * 注册监听某项配置是否改变。
     *
     * @param key     配置项key
     * @param l       监听器。
     * @param handler 回调给onXXX接口的消息循环处理器。
     */
    public void registerConfigChangedListener(String key, ConfigChangedListener l, Handler handler) {
        // Rejects a null or empty key before the listener or its key list is touched.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalStateException("The Listening Key must be not null!");
        }

        // Keys are appended, so registering the same listener again keeps duplicate keys.
        l.mListeningKeyList.add(key);
        SDKCallbackImpl.getInstance().registerSDKCallback(l, new SDKUtil.HandlerExecutor(handler));
    }

    /**
     * 注册监听多项配置是否改变。
     *
     * @param keyList 配置项key
     * @param l       监听器。
     * @param handler 回调给onXXX接口的消息循环处理器。
     */
    public void registerConfigChangedListener(List<String> keyList, ConfigChangedListener l, Handler handler) {
        // Rejects a null or empty list before any key is added.
        if (keyList == null || keyList.isEmpty()) {
            throw new IllegalStateException("The Listening Key List must be not null!");
        }

        l.mListeningKeyList.addAll(keyList);
        SDKCallbackImpl.getInstance().registerSDKCallback(l, new SDKUtil.HandlerExecutor(handler));
    }

    /**
     * 注销监听。
     *
     * @param l 监听器。
     */
    public void unregisterConfigChangedListener(ConfigChangedListener l) {
        SDKCallbackImpl.getInstance().unregisterSDKCallback(l);
    }

    /**
     * 与配置相关的监听器
     */
    public static abstract class ConfigChangedListener {
        /**
         * Filled only by the registerConfigChangedListener methods above, and never cleared by any
         * code in the SDK.
         */
        public List<String> mListeningKeyList = new ArrayList<>();

        /**
         * 配置改变。
         *
         * @param config key-value形式存储的配置数据。
         */
        public void onConfigChanged(Bundle config) {
        }
    }

}
