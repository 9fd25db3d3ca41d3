/*
 * Exercises YLDeviceManager against the SDKService registered in setUp, reading back service
 * fields such as log, timezone and sentMessages to see what each call reached. Asynchronous
 * outcomes go through one YLActionCallback that appends "ok" or the failure code to results.
 * Because those outcomes are posted to the main looper, each test idles it before checking. The
 * tests that create real files remove them in finally blocks.
 */
package com.lanvilio.sdk;

import static com.lanvilio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanvilio.android.SDKService;
import com.lanvilio.sdk.base.YLActionCallback;
import com.lanvilio.sdk.base.device.YLDeviceInformation;
import com.lanvilio.sdk.device.YLDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YLDeviceManagerTest {
    private SDKService service;
    private YLDeviceManager device;
    /** "ok" for each success, the code for each failure. */
    private final List<Object> results = new ArrayList<>();
    /**
     * Shared by every call in a test, so the order of results matches the order in which outcomes
     * were delivered.
     */
    private final YLActionCallback callback = new YLActionCallback() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onFailure(int code) {
            results.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        service = SdkTestSupport.register();
        device = YLDeviceManager.getInstance();
    }

    @Test
    public void screenSleepTimeoutAndReboot() {
        device.goToSleep();
        assertFalse(device.isInteractive());
        device.wakeUp();
        assertTrue(device.isInteractive());
        device.setSleepTimeout(30);
        // A negative timeout throws IllegalArgumentException and leaves the earlier 30 in place.
        assertThrows(IllegalArgumentException.class, () -> device.setSleepTimeout(-1));
        assertEquals(30, device.getSleepTimeout());
        device.goToSleep();
        // Rebooting wakes the device again, and the reboot is the only entry the service logs in
        // this test.
        device.reboot();
        assertTrue(device.isInteractive());
        assertEquals(Arrays.asList("reboot"), service.log);
    }

    @Test
    public void timeAndTimezone() {
        assertTrue(device.setSystemTime(1_700_000_000_000L));
        // The clock is compared with a 5,000 ms tolerance, because time keeps running after it is
        // set.
        assertEquals(1_700_000_000_000L, service.currentTimeMillis(), 5_000);
        assertTrue(device.getAvailableTimezoneIDs().contains("Asia/Tokyo"));
        assertTrue(device.setTimezone("Asia/Tokyo"));
        // An unknown zone ID returns false and leaves Asia/Tokyo set.
        assertFalse(device.setTimezone("Mars/Olympus"));
        assertEquals("Asia/Tokyo", service.timezone);
    }

    @Test
    public void usageFigures() {
        // Only ranges are checked: CPU load from 0 to 100, memory above 0 up to 100, and a
        // temperature that is not negative.
        assertTrue(device.getCPUUsagePercent() >= 0 && device.getCPUUsagePercent() <= 100);
        assertTrue(device.getMemoryUsagePercent() > 0 && device.getMemoryUsagePercent() <= 100);
        assertTrue(device.getCPUTemperature() >= 0);
    }

    @Test
    public void pairingAndRemoteMessages() {
        // Messages cannot be sent before a remote is paired.
        assertFalse(device.sendMessageToRemote("before pairing"));
        device.pairWithRemoteDevice("remote-1", callback);
        device.pairWithRemoteDevice("remote-1", callback);
        idle();
        // Pairing the same remote twice succeeds once, and the repeat fails with code 1.
        assertEquals(Arrays.asList("ok", 1), results);
        assertEquals("remote-1", device.getPairedDevices().get(0).uuid);
        assertEquals(1, device.getControllerCount());
        assertEquals(SDKService.PAIRED, device.getPairingState());

        assertTrue(device.sendMessageToRemote("hello"));
        assertEquals(Arrays.asList("hello"), service.sentMessages);
        List<String> received = new ArrayList<>();
        device.registerRemoteMessageCallback(new YLDeviceManager.RemoteMessageCallback() {
            @Override
            public void handleMessage(String message) {
                received.add(message);
            }
        }, new Handler(Looper.getMainLooper()));
        service.remoteMessage("hi there");
        // The callback runs on the given main-looper handler, so the message arrives only after
        // idle.
        assertTrue(received.isEmpty());
        idle();
        assertEquals(Arrays.asList("hi there"), received);

        device.unpairFromRemoteDevice("remote-1");
        assertEquals(SDKService.UNPAIRED, device.getPairingState());
    }

    @Test
    public void installApp() throws Exception {
        device.installApp("/sdcard/app.Apk", callback);
        device.installApp("https://updates.example/app.apk", callback);
        idle();
        // The local path fails with code 1 and is never logged, while the URL is installed and
        // logged.
        assertEquals(Arrays.asList(1, "ok"), results);
        assertEquals(Arrays.asList("install https://updates.example/app.apk"), service.log);

        // A private file is copied out first, on a worker thread, and the copy is installed.
        File dir = new File("/data/user/0/com.lanvilio.sdk.test");
        // Walks up to the highest ancestor that does not exist yet, so the finally block removes
        // every directory this test creates.
        File made = dir;
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        File apk = new File(dir, "app.apk");
        File copy = null;
        try {
            // An existing directory is accepted as well, since mkdirs returns false when there is
            // nothing to make.
            assertTrue(dir.mkdirs() || dir.isDirectory());
            Files.write(apk.toPath(), new byte[]{1, 2, 3});
            device.installApp(apk.getPath(), callback);
            // The copy runs on a worker thread, so the test polls up to 500 times, 10 ms apart
            // (about 5 seconds), idling the main looper each time until the third result arrives.
            for (int i = 0; i < 500 && results.size() < 3; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals("ok", results.get(2));
            // The service logs "install " followed by a path. That path names the copy, which must
            // differ from the source file but hold the same bytes.
            copy = new File(service.log.get(1).substring("install ".length()));
            assertNotEquals(apk, copy);
            assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath())));
        } finally {
            delete(made);
            if (copy != null) {
                copy.delete();
                // Removes the directory the copy was put in; File.delete removes a directory only
                // when it is empty.
                copy.getParentFile().delete();
            }
        }
    }

    /**
     * Deletes the children first, since a directory must be empty before it can be deleted.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void firmwareUpgradeLogExportAndInformation() throws Exception {
        File dir = Files.createTempDirectory("sdk").toFile();
        File firmware = new File(dir, "fw-2.1.bin");
        File exported = new File(dir, "system.log");
        try {
            device.upgradeFirmware(new File(dir, "missing.bin").getPath(), callback);
            // The upgrade result can be read straight after the call, while callback outcomes
            // still wait for idle.
            assertEquals(SDKService.UPGRADE_FAILED, device.getUpgradeFirmwareResult());
            Files.write(firmware.toPath(), new byte[]{0});
            device.upgradeFirmware(firmware.getPath(), callback);
            assertEquals(SDKService.UPGRADE_DONE, device.getUpgradeFirmwareResult());
            device.exportSystemLog(exported.getPath(), callback);
            device.exportSystemLog(new File(dir, "none/system.log").getPath(), callback);
            idle();
            // The order is: the missing-file upgrade failing, the upgrade, the export, and the
            // export into a missing directory failing.
            assertEquals(Arrays.asList(1, "ok", "ok", 1), results);
            // The exported log holds one line naming the upgrade by its file name without ".bin",
            // and the same name becomes the firmware version.
            assertEquals(Arrays.asList("upgrade fw-2.1"), Files.readAllLines(exported.toPath()));

            YLDeviceInformation information = device.getDeviceInformation();
            assertEquals("fw-2.1", information.firmwareVersion);
            assertEquals(Build.MODEL, information.model);
        } finally {
            delete(dir);
        }
    }
}
