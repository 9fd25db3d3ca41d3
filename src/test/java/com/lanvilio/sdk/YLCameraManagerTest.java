/*
 * Drives YLCameraManager against the SDKService registered by SdkTestSupport, checking both the
 * boolean results and the state recorded in service.cameras. setUp registers one CameraListener
 * whose callbacks are posted to the main looper and appended to events, so each test idles the
 * looper before comparing events. Camera "0" exists and camera "9" does not, so calls for "9"
 * fail.
 */
package com.lanvilio.sdk;

import static com.lanvilio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lanvilio.android.SDKService;
import com.lanvilio.sdk.base.camera.YLPresetItem;
import com.lanvilio.sdk.camera.YLCameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YLCameraManagerTest {
    private SDKService service;
    private YLCameraManager camera;
    /**
     * Filled by the listener in callback order, as "cameraId presets [index:name, ...]" or
     * "cameraId framing mode".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = SdkTestSupport.register();
        camera = YLCameraManager.getInstance();
        camera.registerCameraListener(new YLCameraManager.CameraListener() {
            @Override
            public void onPresetListChanged(String cameraId, List<YLPresetItem> presetList) {
                events.add(cameraId + " presets " + names(presetList));
            }

            @Override
            public void onFrameModeChanged(String cameraId, int mode) {
                events.add(cameraId + " framing " + mode);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Turns presets into "index:name" strings so that lists compare as plain text.
     */
    private static List<String> names(List<YLPresetItem> presets) {
        List<String> names = new ArrayList<>();
        for (YLPresetItem preset : presets) {
            names.add(preset.index + ":" + preset.presetName);
        }
        return names;
    }

    @Test
    public void presets() {
        assertTrue(camera.setPreset("0", 1, "Door"));
        assertTrue(camera.setPreset("0", 2, "Window"));
        assertFalse(camera.setPreset("9", 1, "Nowhere"));
        assertTrue(camera.goToPreset("0", 2));
        // Calls on an unknown camera, or on a preset that does not exist, return false and change
        // nothing.
        assertFalse(camera.goToPreset("0", 3));
        // Going to preset 2 reaches the service but does not notify the listener: no event appears
        // for it.
        assertEquals(2, service.cameras.get("0").preset);
        assertTrue(camera.renamePreset("0", 2, "Glass"));
        assertFalse(camera.renamePreset("0", 3, "Glass"));
        assertEquals("Glass", camera.getPreset("0", 2).presetName);
        assertTrue(camera.deletePreset("0", 1));
        assertFalse(camera.deletePreset("0", 1));
        assertEquals(Arrays.asList("2:Glass"), names(camera.getPresetList("0")));
        assertTrue(camera.clearAllPresets("0"));
        // A second clear finds nothing to remove and returns false.
        assertFalse(camera.clearAllPresets("0"));
        assertTrue(camera.getPresetList("0").isEmpty());
        idle();
        // There is one event per successful change (two adds, the rename, the delete and the
        // clear), and each carries the whole list after that change. Failed calls add no event.
        assertEquals(Arrays.asList("0 presets [1:Door]", "0 presets [1:Door, 2:Window]", "0 presets [1:Door, 2:Glass]",
                "0 presets [2:Glass]", "0 presets []"), events);
    }

    @Test
    public void movementFramingAndCapabilities() {
        assertTrue(camera.canPanTilt("0"));
        camera.startMoving("0", 3);
        assertEquals(3, service.cameras.get("0").move);
        camera.stopMoving("0");
        assertEquals(SDKService.STOPPED, service.cameras.get("0").move);

        assertTrue(camera.setFramingMode("0", 2));
        // Setting the mode the camera already has still returns true, but only one "framing 2"
        // event follows.
        assertTrue(camera.setFramingMode("0", 2));
        assertFalse(camera.setFramingMode("9", 2));
        assertEquals(2, camera.getFramingMode("0"));
        // resetCamera returns 1 here and puts framing back to 0, which fires the second event.
        assertEquals(1, camera.resetCamera("0"));
        assertEquals(0, camera.getFramingMode("0"));
        idle();
        assertEquals(Arrays.asList("0 framing 2", "0 framing 0"), events);

        assertEquals("Main camera", camera.getCameraName("0"));
        service.setPeopleInCamera(4);
        assertEquals(4, camera.getNumberOfPeopleInCamera());
        assertTrue(camera.hasCapability("CAMERA"));
        assertFalse(camera.hasCapability("PRINTER"));
        // With a camera ID, the capability is checked for that camera, so an unknown camera has
        // none.
        assertTrue(camera.hasCapability("0", "PRESET"));
        assertFalse(camera.hasCapability("9", "PRESET"));
    }
}
