/*
 * Checks MainActivity's lifecycle and screens under Robolectric: loading the page with the bridge,
 * the lifetime of its local file server, the settings panel opened by the back key, the
 * keep-in-foreground switch and its remembered preference, the memory monitor's reload, and
 * ForegroundService's notification and relaunch check. Activities come from
 * PlayerTestSupport.start, and each test destroys what it starts. Service starts and stops are
 * read from ShadowApplication's queues in the order they happened.
 */
package com.zaltano.tdm.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsThePageWithTheBridgeAndStopsOnDestroy() throws Exception {
        ActivityController<MainActivity> controller = PlayerTestSupport.start();
        WebView webView = PlayerTestSupport.webView(controller);
        WebAppInterface bridge = PlayerTestSupport.bridge(controller);
        // The page loaded is the data URI of the launching Intent.
        assertEquals(PlayerTestSupport.PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, controller.get().findViewById(R.id.settings).getVisibility());

        // The file server serves files named by the SHA-256 of the name given to getFileUrl, from
        // the external files directory.
        File file = new File(application.getExternalFilesDir(null), FileServerKt.sha256("logo.png"));
        Files.writeString(file.toPath(), "logo");
        URL url = new URL(bridge.getFileUrl("logo.png"));
        try (InputStream in = url.openStream()) {
            assertEquals("logo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Destroying the activity stops the server, so the same URL afterwards is refused with
        // ConnectException.
        controller.pause().stop().destroy();
        assertThrows(ConnectException.class, () -> url.openStream());
    }

    @Test
    public void backKeyOpensTheSettingsAndItsButtonsAndSwitchWork() throws Exception {
        ActivityController<MainActivity> controller = PlayerTestSupport.start();
        MainActivity activity = controller.get();
        View settings = activity.findViewById(R.id.settings);
        assertEquals("TDM Settings", ((TextView) activity.findViewById(R.id.settingsTitle)).getText().toString());

        // A back key press opens the settings panel instead of leaving the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, settings.getVisibility());
        activity.findViewById(R.id.buttonBackToSignage).performClick();
        assertEquals(View.GONE, settings.getVisibility());

        ShadowApplication shadowApplication = shadowOf(application);
        Switch foregroundSwitch = activity.findViewById(R.id.foregroundSwitch);
        assertFalse(foregroundSwitch.isChecked());
        // While the switch is off, no service has been started.
        assertNull(shadowApplication.getNextStartedService());
        foregroundSwitch.setChecked(true);
        assertEquals(ForegroundService.class.getName(), shadowApplication.getNextStartedService().getComponent().getClassName());
        controller.pause().stop().destroy();

        // Remembered: the next launch starts the service by itself.
        ActivityController<MainActivity> again = PlayerTestSupport.start();
        assertTrue(((Switch) again.get().findViewById(R.id.foregroundSwitch)).isChecked());
        assertEquals(ForegroundService.class.getName(), shadowApplication.getNextStartedService().getComponent().getClassName());
        ((Switch) again.get().findViewById(R.id.foregroundSwitch)).setChecked(false);
        assertEquals(ForegroundService.class.getName(), shadowApplication.getNextStoppedService().getComponent().getClassName());
        // getBoolean falls back to true here, so reading false shows unchecking wrote
        // keepInForeground as false.
        assertFalse(application.getSharedPreferences("TDM_SETTINGS", Context.MODE_PRIVATE).getBoolean("keepInForeground", true));

        // The exit button stops the service once more and finishes the activity.
        again.get().findViewById(R.id.buttonExitApp).performClick();
        assertEquals(ForegroundService.class.getName(), shadowApplication.getNextStoppedService().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    @Test
    public void lowMemoryAfterTheFirstStableReadingReloadsThePage() throws Exception {
        ActivityController<MainActivity> controller = PlayerTestSupport.start();
        WebView webView = PlayerTestSupport.webView(controller);
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        // Every memory reading from now on reports low memory.
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);

        // The monitor's timer task, run as its timer would after 5 and 6 minutes.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("memoryMonitor");
        field.setAccessible(true);
        Object monitor = field.get(controller.get());
        // The monitor's timer Runnable, the class MemoryMonitor$start$1, is built with the monitor
        // and run by hand twice in place of its timer.
        Runnable reading = (Runnable) Class.forName(MemoryMonitor.class.getName() + "$start$1")
                .getDeclaredConstructor(MemoryMonitor.class).newInstance(monitor);
        reading.run();
        // Idling runs whatever the reading posted to the main thread, such as a reload.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first stable reading never fires", 0, shadowOf(webView).getReloadInvocations());
        reading.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The same low reading, taken a second time, reloads the page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        controller.pause().stop().destroy();
    }

    @Test
    public void foregroundServiceNotifiesAndRelaunchesTheAppWhenNotInFront() throws Exception {
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list means the app is not in front.
        shadowOf(activityManager).setProcesses(java.util.List.of());
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class);
        ForegroundService service = controller.create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("TDM Signage", notification.extras.getString(Notification.EXTRA_TITLE));

        // The first check runs at once on the scheduler: no process in front, so MainActivity is relaunched.
        Intent relaunch = null;
        // The check runs on a scheduler thread, so the test polls up to 100 times, 20 ms apart,
        // for the started activity.
        for (int i = 0; i < 100 && relaunch == null; i++) {
            relaunch = shadowOf(application).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags must be exactly NEW_TASK plus CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());

        ActivityManager.RunningAppProcessInfo inFront = new ActivityManager.RunningAppProcessInfo(
                application.getPackageName(), 1, null);
        inFront.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        shadowOf(activityManager).setProcesses(java.util.List.of(inFront));
        assertTrue(service.isInForeground());
        // Changing the importance on the registered entry is enough; the next check reads CACHED
        // and reports not in foreground.
        inFront.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(service.isInForeground());
        controller.destroy();
    }
}
