/*
 * Runs as a Robolectric JUnit test, or through main, which runs it with JUnitCore, prints failure
 * traces to standard error and exits with 0 on success or 1 otherwise. The test first registers an
 * SDKService binder under SDKServiceManager.SDK_SERVICE through ShadowServiceManager, and only
 * then obtains the managers. It then pairs a remote device, sets and reads a config string, names
 * a camera preset and lists expansion displays, printing each result.
 */
package com.lanvilio.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvilio.android.SDKService;
import com.lanvilio.sdk.ISDKService;
import com.lanvilio.sdk.base.SDKServiceManager;
import com.lanvilio.sdk.base.YLActionCallback;
import com.lanvilio.sdk.camera.YLCameraManager;
import com.lanvilio.sdk.config.YLConfigManager;
import com.lanvilio.sdk.device.YLDeviceManager;
import com.lanvilio.sdk.expansiondisplay.YLExpansionDisplayManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The README's SDK example: registers the stand-in device SDK service under the name the SDK looks
 * up, then uses each manager once and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Lets the example run as a plain program; the exit code tells whether the single test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SdkExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Registered before any getInstance call, so managers obtained afterwards find the service
        // under this name.
        ShadowServiceManager.addBinderService(SDKServiceManager.SDK_SERVICE, ISDKService.class, new SDKService());

        YLDeviceManager device = YLDeviceManager.getInstance();
        device.pairWithRemoteDevice("remote-1", new YLActionCallback() {
            @Override
            public void onSuccess() {
                System.out.println("paired: " + device.getPairedDevices());
            }

            @Override
            public void onFailure(int code) {
                System.out.println("pairing failed: " + code);
            }
        });
        // Idling runs anything the pairing posted to the main looper, so a callback posted there
        // prints before the device information.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("device: " + device.getDeviceInformation());

        YLConfigManager config = YLConfigManager.getInstance();
        // Prints what the setter returns, then reads the key back with an empty default, so a
        // failed set shows as an empty name.
        System.out.println("set room.name: " + config.setStringConfig("room.name", "Lobby"));
        System.out.println("room.name: " + config.getStringConfig("room.name", ""));

        YLCameraManager camera = YLCameraManager.getInstance();
        // Stores preset 1 as "Door" on camera "0", which the preset list printed next should then
        // include.
        camera.setPreset("0", 1, "Door");
        System.out.println("presets of " + camera.getCameraName("0") + ": " + camera.getPresetList("0"));

        YLExpansionDisplayManager displays = YLExpansionDisplayManager.getInstance();
        System.out.println("expansion displays: " + displays.getDisplayList() + ", lights of EXP1: " + displays.getLightCount("EXP1"));
    }
}
