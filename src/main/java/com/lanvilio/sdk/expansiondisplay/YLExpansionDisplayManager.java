/*
 * Gives access to expansion displays through a lazily created singleton: it can show or hide them,
 * set their lights, and read display names, light counts, page counts and the current page, with
 * each call forwarded to the inherited mService. Every service call is wrapped so an exception is
 * printed and a fallback of 0 or an empty list is returned instead. Button, connection and page
 * events reach an ExpansionDisplayStatusChangedListener registered on the shared SDKCallbackImpl,
 * together with an executor built from the supplied Handler.
 */
package com.lanvilio.sdk.expansiondisplay;

import android.os.Handler;

import com.lanvilio.sdk.base.BaseManager;
import com.lanvilio.sdk.base.SDKCallbackImpl;
import com.lanvilio.sdk.base.utils.SDKUtil;

import java.util.ArrayList;
import java.util.List;

public class YLExpansionDisplayManager extends BaseManager {
    private static YLExpansionDisplayManager sInstance = null;

    private YLExpansionDisplayManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized YLExpansionDisplayManager getInstance() {
        if (sInstance == null) {
            sInstance = new YLExpansionDisplayManager();
        }
        return sInstance;
    }

    /**
     * All four hooks have empty default bodies, so a subclass overrides only the events it needs.
     */
    public static abstract class ExpansionDisplayStatusChangedListener {
        public void onButtonClick(String displayName, int buttonID){};
        public void onButtonLongClick(String displayName, int buttonID){};
        public void onExpansionDisplayConnectChanged(String displayName, boolean isConnected){};
        public void onPageChanged(String displayName, int pageIndex){};
    }

    public void setDisplayShow(boolean isShow) {
        try {
            mService.setEXPDisplayShow(isShow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No length or null check is made here; getLightCount gives the number of lights the service
     * reports for a display.
     */
    public void setLightStatus(String displayName, int[] lightStatus) {
        try {
            mService.setEXPLightStatus(displayName, lightStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getDisplayList() {
        try {
            return mService.getEXPDisplayList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public int getLightCount(String displayName) {
        try {
            return mService.getEXPLightCount(displayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getMaxPageCount(String displayName) {
        try {
            return mService.getEXPMaxPageCount(displayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 0 is also returned on failure, so callers cannot tell an error from a real result of 0.
     */
    public int getCurrentPageIndex(String displayName) {
        try {
            return mService.getEXPCurrentPageIndex(displayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getExpansionDisplayMaxCount(){
        try {
            return mService.getExpansionDisplayMaxCount();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Pass the same listener object to unregister, since removal goes through the same
     * SDKCallbackImpl instance.
     */
    public void registerExpansionDisplayStatusChangedListener(ExpansionDisplayStatusChangedListener listener, Handler handler) {
        SDKCallbackImpl.getInstance().registerSDKCallback(listener, new SDKUtil.HandlerExecutor(handler));
    }

    public void unregisterExpansionDisplayStatusChangedListener(ExpansionDisplayStatusChangedListener listener) {
        SDKCallbackImpl.getInstance().unregisterSDKCallback(listener);
    }
}
