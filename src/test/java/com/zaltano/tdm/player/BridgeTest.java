/*
 * Calls the JavaScript bridge that MainActivity registers as "Android" on its WebView, directly
 * from test code under Robolectric. Each test starts a fresh activity in start, waits for the
 * bridge through PlayerTestSupport.bridge, and destroys the activity in stop. Jobs that touch the
 * network are checked against real local sockets: MockWebServer instances as download origin and
 * address lookup service, a raw ServerSocket as an external display, and the app's own file
 * server, read through fetch and status. Calls that post work to the main thread go through
 * onBridgeThread, so the looper runs that work while the call waits.
 */
package com.zaltano.tdm.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zaltano.tdm.player.FileServerKt.sha256;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import com.example.elcapi.jnielc;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaltano.tdm.devicecontrol.led.LedControllerSingleton;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.SocketEffect;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The bridge jobs, called on the WebAppInterface that MainActivity added to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private ActivityController<MainActivity> controller;
    private WebAppInterface bridge;

    @Before
    public void start() throws Exception {
        controller = PlayerTestSupport.start();
        bridge = PlayerTestSupport.bridge(controller);
    }

    @After
    public void stop() {
        // Destroying the activity also stops its local file server (MainActivityTest checks this),
        // and the next test's activity starts its own.
        controller.pause().stop().destroy();
    }

    @Test
    public void deviceAndAppInformationAndCapabilities() throws Exception {
        assertEquals("Android", bridge.getDeviceType());
        assertEquals("1.0.0", bridge.getAppVersion());
        assertEquals(Build.VERSION.RELEASE, bridge.getOsVersion());
        assertEquals(Build.MODEL, bridge.getDeviceModel());
        // Every capability named is a bridge method the page can call.
        Set<String> methods = new HashSet<>();
        // getMethods also returns inherited public methods, and only those marked
        // @JavascriptInterface are counted as callable from the page.
        for (Method method : WebAppInterface.class.getMethods())
            if (method.isAnnotationPresent(JavascriptInterface.class)) methods.add(method.getName());
        JsonObject[] capabilities = new Gson().fromJson(bridge.getCapabilities(), JsonObject[].class);
        // The capability list is pinned at 36 entries, and every methodName in it must match one
        // of the collected method names.
        assertEquals(36, capabilities.length);
        for (JsonObject capability : capabilities)
            assertTrue(capability.toString(), methods.contains(capability.get("methodName").getAsString()));
    }

    @Test
    public void showToast() {
        bridge.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void credentialsAreStoredAndReadBackAndNullWhileOneIsMissing() {
        Context context = RuntimeEnvironment.getApplication();
        // Before anything is stored, the getter returns null.
        assertNull(bridge.getMqttCredentials());
        bridge.setTdmCredentials("user", "secret", "mqtt://broker", "42");
        // The expected string is compared whole, so it pins the key order (username, url,
        // password, id) as well as the values.
        assertEquals("{\"username\":\"user\",\"url\":\"mqtt://broker\",\"password\":\"secret\",\"id\":\"42\"}", bridge.getMqttCredentials());
        // Removing only id from MQTT_CREDENTIALS makes the getter return null again, so a partial
        // set counts as none.
        context.getSharedPreferences("MQTT_CREDENTIALS", Context.MODE_PRIVATE).edit().remove("id").commit();
        assertNull(bridge.getMqttCredentials());
    }

    @Test
    public void volumeAndMute() {
        bridge.setVolume(7);
        assertEquals(Integer.valueOf(7), bridge.getVolume());
        bridge.mute(true);
        assertFalse(bridge.getMuted());
    }

    @Test
    public void powerStatusAndRebootThroughTheDeviceServiceAndExternalDevices() throws Exception {
        PowerManager powerManager = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // A non-interactive PowerManager makes the bridge report the power as off while no
        // external device is registered.
        shadowOf(powerManager).setIsInteractive(false);
        assertFalse(bridge.getPowerStatus());
        assertTrue(bridge.reboot());

        // A Samsung display at 127.0.0.1 answers MDC's power status: on.
        try (ServerSocket samsung = new ServerSocket(1515, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket socket = samsung.accept()) {
                    InputStream in = socket.getInputStream();
                    // The request is read into a 64-byte buffer without being parsed, then a fixed
                    // eight-byte reply is written; the last read blocks until the client closes,
                    // which keeps the socket open until then.
                    in.read(new byte[64]);
                    OutputStream out = socket.getOutputStream();
                    out.write(new byte[] {(byte) 0xAA, (byte) 0xFF, 0x01, 0x03, 0x41, 0x11, 0x01, 0x56});
                    out.flush();
                    in.read();
                } catch (Exception ignored) {
                }
            });
            peer.start();
            // Once a device is registered at this host, getPowerStatus is answered over the
            // socket, so it reads true even though PowerManager still says non-interactive.
            bridge.addExternalDevice(2, "127.0.0.1");
            assertTrue(bridge.getPowerStatus());
            // The join is capped at five seconds, so a peer that never gets a connection cannot
            // hang the test; the try block then closes the server socket.
            peer.join(5000);
        }
        // Gone again, the device service answers.
        bridge.removeExternalDevice("127.0.0.1");
        // With the device removed, the answer comes from PowerManager again, which is still false.
        assertFalse(bridge.getPowerStatus());
    }

    @Test
    public void ledCallsGoToTheControllerOfTheManufacturer() throws Exception {
        // The singleton keeps its controller in a static field named instance; clearing it makes
        // the next LED call choose a controller for the manufacturer set through ShadowBuild.
        java.lang.reflect.Field instance = LedControllerSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowBuild.setManufacturer("unknown");
        // The manufacturer "unknown" reports neither LEDs nor full colour.
        assertEquals("{\"leds\":false, \"fullColor\":false}", bridge.getStatusLedCapabilities());

        instance.set(null, null);
        ShadowBuild.setManufacturer("Electron");
        assertEquals("{\"leds\":true, \"fullColor\":false}", bridge.getStatusLedCapabilities());
        bridge.setLedsGreen();
        // Green brings level 0xa2 to 0xf and leaves 0xa1 at 0; red then brings 0xa1 to 0xf, and
        // off returns 0xa1 to 0.
        assertEquals(0xf, jnielc.level(0xa2));
        assertEquals(0x0, jnielc.level(0xa1));
        bridge.setLedsRed();
        assertEquals(0xf, jnielc.level(0xa1));
        bridge.turnLedsOff();
        assertEquals(0x0, jnielc.level(0xa1));
        // Cleared again, so later tests do not inherit the controller chosen for "Electron".
        instance.set(null, null);
    }

    @Test
    public void inputButtonAndChannelMappingsRefuseUnknownCodes() {
        // The input codes form a sparse list: 19 is accepted and 11, which is absent, is refused
        // with false.
        assertEquals("[0,1,2,3,4,5,6,7,16,10,8,9,18,19]", bridge.getAvailableInputs());
        assertTrue(bridge.setInput(19));
        assertFalse(bridge.setInput(11));
        // Button codes run from 0 to 13, so 13 is accepted and 14 is refused.
        assertTrue(bridge.sendButton(13));
        assertFalse(bridge.sendButton(14));
        assertEquals("[0,1,2,3,4,5,6,7,8,9,10,11,12,13]", bridge.getAvailableButtons());
        assertTrue(bridge.setChannel(3));
    }

    @Test
    public void screenshotIsAPngDataUrl() throws Exception {
        // Robolectric's WebView takes no frame from layout; give it the one Android would.
        android.webkit.WebView webView = PlayerTestSupport.webView(controller);
        // With left and top at 0, setting right and bottom to 320 gives the WebView a 320 by 320
        // frame, so drawing it yields a non-empty bitmap.
        for (String edge : new String[] {"mRight", "mBottom"}) {
            java.lang.reflect.Field field = android.view.View.class.getDeclaredField(edge);
            field.setAccessible(true);
            field.setInt(webView, 320);
        }
        // Runs off the main thread as a page call would, while the main looper is idled, so work
        // the screenshot posts there completes.
        String screenshot = PlayerTestSupport.onBridgeThread(bridge::getScreenshot);
        assertTrue(screenshot, screenshot.startsWith("data:image/png;base64,"));
        // 22 is the length of "data:image/png;base64,", so the rest is the Base64 payload, which
        // must decode to at least one byte.
        assertTrue(android.util.Base64.decode(screenshot.substring(22), android.util.Base64.DEFAULT).length > 0);
    }

    @Test
    public void simulateCrashLoadsTheCrashPage() throws Exception {
        PlayerTestSupport.onBridgeThread(() -> {
            bridge.simulateCrash();
            return null;
        });
        assertEquals("chrome://crash", shadowOf(PlayerTestSupport.webView(controller)).getLastLoadedUrl());
    }
    @Test
    public void downloadsAreServedOnceDoneAndRefusedWhileRunningOrFailedOrOutsideTheBase() throws Exception {
        try (MockWebServer origin = new MockWebServer()) {
            origin.enqueue(new MockResponse.Builder().body("signage bytes").build());
            // The 3-second delay before headers keeps video-2 in the downloading state while the
            // checks below run.
            origin.enqueue(new MockResponse.Builder().body("slow").headersDelay(3, TimeUnit.SECONDS).build());
            origin.start(InetAddress.getByName("127.0.0.1"), 0);

            // An id that was never started reports "unknown".
            assertEquals("unknown", bridge.getFileDownloadProgress("video-1"));
            // The third argument is a JSON object of headers, which are forwarded to the origin,
            // as the Authorization check shows.
            bridge.startFileDownload("video-1", origin.url("/video.mp4").toString(), "{\"Authorization\":\"Bearer t\"}");
            assertEquals("Bearer t", origin.takeRequest().getHeaders().get("Authorization"));
            // Polls up to 100 times, 50 ms apart, giving the download about five seconds to
            // succeed.
            for (int i = 0; i < 100 && !bridge.getFileDownloadProgress("video-1").equals("succeeded"); i++) Thread.sleep(50);
            String url = bridge.getFileUrl("video-1");
            assertEquals("signage bytes", fetch(url));

            // Still downloading: no URL, and a partial file on disk is not served.
            bridge.startFileDownload("video-2", origin.url("/slow.mp4").toString(), "{}");
            assertEquals("downloading", bridge.getFileDownloadProgress("video-2"));
            assertNull(bridge.getFileUrl("video-2"));
            File base = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            // Downloads are stored in the external files directory under the SHA-256 of the id; a
            // file planted there must still be refused while its download is running.
            Files.writeString(new File(base, sha256("video-2")).toPath(), "partial");
            // root is the served URL up to its last slash, so root plus a hash addresses any
            // stored file directly, bypassing getFileUrl.
            String root = url.substring(0, url.lastIndexOf('/') + 1);
            assertEquals(404, status(root + sha256("video-2")));

            // Failed: nothing listens on the origin once it is closed.
            String dead = origin.url("/gone.mp4").toString();
            // With the origin closed, nothing listens at the URL, so video-3 ends as failed.
            origin.close();
            bridge.startFileDownload("video-3", dead, "{}");
            for (int i = 0; i < 100 && !bridge.getFileDownloadProgress("video-3").equals("failed"); i++) Thread.sleep(50);
            // Even a file on disk is not served for a failed id, through getFileUrl or directly.
            Files.writeString(new File(base, sha256("video-3")).toPath(), "partial");
            assertNull(bridge.getFileUrl("video-3"));
            assertEquals(404, status(root + sha256("video-3")));

            // Planted in the parent of the base directory, so a path climbing out with ../ must
            // still get 404.
            Files.writeString(new File(base.getParentFile(), "secret.txt").toPath(), "secret");
            assertEquals(404, status(root + "../secret.txt"));
        }
    }

    @Test
    public void downloadsAnsweredWithAnErrorOrCutOffFailAndCanBeStartedAgain() throws Exception {
        try (MockWebServer origin = new MockWebServer()) {
            // Three replies for three starts of the same id: a 404, a body cut off by closing the
            // socket, and a whole body.
            origin.enqueue(new MockResponse.Builder().code(404).body("no such file").build());
            origin.enqueue(new MockResponse.Builder().body("cut off half way").onResponseBody(new SocketEffect.CloseSocket()).build());
            origin.enqueue(new MockResponse.Builder().body("whole").build());
            origin.start(InetAddress.getByName("127.0.0.1"), 0);
            for (String expected : new String[]{"failed", "failed", "succeeded"}) {
                bridge.startFileDownload("video-4", origin.url("/video.mp4").toString(), "{}");
                // Waits, up to about five seconds, only while the state is downloading, so either
                // end state stops the wait.
                for (int i = 0; i < 100 && bridge.getFileDownloadProgress("video-4").equals("downloading"); i++) Thread.sleep(50);
                assertEquals(expected, bridge.getFileDownloadProgress("video-4"));
            }
            // The served file holds only "whole", so the successful retry replaced whatever the
            // failed attempts left.
            assertEquals("whole", fetch(bridge.getFileUrl("video-4")));
        }
    }

    @Test
    public void externalIpAddressComesFromTheLookupService() throws Exception {
        // jdk.net.hosts.file (pom.xml) points the service's host at 127.0.0.1.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.ipify.org").build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        // Saved here and restored in finally, so other HTTPS connections in the JVM go back to the
        // default trust.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (MockWebServer ipify = new MockWebServer()) {
            ipify.useHttps(server.sslSocketFactory());
            // The reply body is returned as-is as the address.
            ipify.enqueue(new MockResponse.Builder().body("203.0.113.7").build());
            ipify.start(InetAddress.getByName("127.0.0.1"), 443);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
            assertEquals("203.0.113.7", bridge.getExternalIpAddress());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
        // With the server closed, a failed lookup yields null rather than an exception.
        assertNull("nothing answers now", bridge.getExternalIpAddress());
    }

    private static int status(String url) throws Exception {
        // getResponseCode returns 404 without throwing, so status can check refusals that fetch
        // would raise as exceptions.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
