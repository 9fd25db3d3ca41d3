/*
 * Checks which LED controller LedControllerSingleton picks for each manufacturer and model, then
 * what each controller sends. Outputs covered are HTTP requests to local services on ports 3535
 * and 8080, nine-byte TCP frames on port 5000, a broadcast Intent, a SurroundLight system service,
 * jnielc channel levels and a UART payload. Singletons keep state between calls, so reset clears a
 * cached instance before a test relies on a fresh one. Network tests bind the listening side
 * first, then drive the controller and read what arrives, in order and with timeouts.
 */
package com.zaltano.tdm.devicecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.example.elcapi.jnielc;
import com.zaltano.tdm.devicecontrol.led.*;
import com.zaltano.tdm.devicecontrol.led.prodvx.ProDvxLedUart;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The LED controller each device gets, and what each controller sends where this machine can see it.
 */
@RunWith(RobolectricTestRunner.class)
public class LedControllersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Nulls the static instance field by reflection, so the next getInstance or get builds a new
     * object from the current Build values instead of returning the one cached by an earlier call.
     */
    private static void reset(Class<?> c) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void choiceFollowsManufacturerAndModel() throws Exception {
        // Each row is manufacturer, model and expected class. Manufacturer matching ignores case,
        // as ProDvx and prodvx or Lanneren and lanneren show. teos with APPC-10XPL also gets a
        // ProDvx controller, and a known manufacturer with an unlisted model falls to
        // NullLedController.
        Object[][] rows = {
                {"Electron", "x", ELCLedController.class}, {"AAV", "x", ELCLedController.class},
                {"rockchip", "x", AOpenLedController.class}, {"TPV", "x", SicpLedController.class},
                {"IAdea", "x", IadeaLedController.class},
                {"ProDvx", "APPC-10SLB-R23", ProDvxHttpLedController.class},
                {"teos", "APPC-10XPL", ProDvxUartLedController.class},
                {"prodvx", "TEOS-Book", ProDvxRootShellLedController.class},
                {"prodvx", "APPC-7XPL", ProDvxGpioLedController.class},
                {"prodvx", "APPC-10SLBe", ProDvxIntentLedController.class},
                {"prodvx", "x", NullLedController.class},
                {"Philips", "10BDL4151T", PhilipsTabletLedController.class},
                {"philips", "x", NullLedController.class},
                {"Lanneren", "TAB10S", LannerenLedController.class},
                {"lanneren", "x", NullLedController.class}, {"acme", "x", NullLedController.class}};
        for (Object[] row : rows) {
            reset(LedControllerSingleton.class);
            ShadowBuild.setManufacturer((String) row[0]);
            ShadowBuild.setModel((String) row[1]);
            // The assertion message names the failing manufacturer and model.
            assertEquals(row[0] + " " + row[1], row[2], LedControllerSingleton.get(app).getClass());
        }
        // Cleared again so later tests do not get the controller chosen for the last row.
        reset(LedControllerSingleton.class);
    }

    @Test
    public void proDvxHttpSendsLightsToLocalService() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().build());
            // The 500 reply answers turnOff; turnOff still returns normally, so the test goes on
            // to read both requests.
            server.enqueue(new MockResponse.Builder().code(500).build());
            server.start(InetAddress.getByName("127.0.0.1"), 3535);
            ProDvxHttpLedController.getInstance().setColor(1, 2, 3);
            ProDvxHttpLedController.getInstance().turnOff();
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/v1/setAllLeds", r.getUrl().encodedPath());
            // The lrgb value is 255 followed by the red, green and blue given: setColor(1, 2, 3)
            // gives 255,1,2,3.
            assertEquals("255,1,2,3", r.getUrl().queryParameter("lrgb"));
            assertEquals("/v1/setAllLedsOff", server.takeRequest(5, TimeUnit.SECONDS).getUrl().encodedPath());
        }
    }

    /**
     * Token first, then the light; the same colour again within a minute is not resent. A rejected
     * token is fetched anew for the next colour.
     */
    @Test
    public void iadeaFetchesTokenThenSetsLight() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().body("{\"access_token\":\"t1\"}").build());
            server.enqueue(new MockResponse.Builder().build());
            server.enqueue(new MockResponse.Builder().code(401).build());
            server.enqueue(new MockResponse.Builder().body("{\"access_token\":\"t2\"}").build());
            server.enqueue(new MockResponse.Builder().build());
            server.start(InetAddress.getByName("127.0.0.1"), 8080);
            // Reset so this test starts from a newly built instance.
            reset(IadeaLedController.class);
            IadeaLedController c = IadeaLedController.getInstance();
            // Channels are clamped to 0..255 before formatting: 300 becomes FF, 128 stays 80 and
            // -5 becomes 00, giving #FF8000 at brightness 1.0 in the first light request.
            c.setColor(300, 128, -5);
            c.setColor(300, 128, -5);
            c.turnOff();
            c.setRed();
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/v2/oauth2/token", r.getTarget());
            assertEquals("grant_type=password&username=admin&password=admin", r.getBody().utf8());
            r = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/v2/hardware/light", r.getTarget());
            assertEquals("Bearer t1", r.getHeaders().get("Authorization"));
            assertEquals("name=frame&brightness=1.0&color=#FF8000", r.getBody().utf8());
            // turnOff sends brightness 0.0 with black, and this is the request the queued 401
            // answers.
            r = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/v2/hardware/light", r.getTarget());
            assertEquals("name=frame&brightness=0.0&color=#000000", r.getBody().utf8());
            assertEquals("/v2/oauth2/token", server.takeRequest(5, TimeUnit.SECONDS).getTarget());
            // After the 401, setRed fetches a new token and sends the light request with t2.
            assertEquals("Bearer t2", server.takeRequest(5, TimeUnit.SECONDS).getHeaders().get("Authorization"));
        }
    }

    /**
     * Starts the controller's calls, then takes n frames on 127.0.0.1:5000 and returns them in hex.
     * The first `unanswered` frames get no answer; every connection stays open until the end.
     */
    private static List<String> framesOnPort5000(int n, int unanswered, Runnable calls) throws Exception {
        List<String> frames = new ArrayList<>();
        List<Socket> open = new ArrayList<>();
        // The socket is bound before calls.run(), so the controller's connections wait in the
        // backlog of 5 even before accept runs; accept waits up to five seconds.
        try (ServerSocket peer = new ServerSocket(5000, 5, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            calls.run();
            for (int i = 0; i < n; i++) {
                Socket s = peer.accept();
                open.add(s);
                s.setSoTimeout(5000);
                // Each frame is exactly nine bytes; readNBytes blocks until all nine arrive or the
                // read times out after five seconds.
                frames.add(ByteString.of(s.getInputStream().readNBytes(9)).hex());
                if (i >= unanswered) {
                    // Frames from index unanswered onward get a nine-byte zero reply; the earlier
                    // ones get none.
                    s.getOutputStream().write(new byte[9]);
                }
            }
        } finally {
            // Closing in finally also frees every accepted socket when an accept or read times
            // out.
            for (Socket s : open) {
                s.close();
            }
        }
        return frames;
    }

    /** SICP frames end in the XOR of the bytes before; an unchanged colour is not resent. */
    @Test
    public void sicpSendsFramesOnPort5000() throws Exception {
        SicpLedController c = SicpLedController.getInstance();
        // Three calls give two frames because the second setRed repeats the colour. Checksum
        // worked through: 09^01^00^f3^01^ff^00^00 = 05, and for the off frame
        // 09^01^00^f3^00^00^00^00 = fb.
        assertEquals(Arrays.asList("090100f301ff000005", "090100f300000000fb"),
                framesOnPort5000(2, 0, () -> { c.setRed(); c.setRed(); c.turnOff(); }));
    }

    @Test
    public void philipsTabletSendsFramesOnPort5000() throws Exception {
        PhilipsTabletLedController c = PhilipsTabletLedController.getInstance();
        // The Philips tablet sends the same frame layout; for 0x12, 0x34, 0x56 the last byte is
        // fa^12^34^56 = 8a, where fa is the XOR of 09 01 00 f3 01.
        assertEquals(Arrays.asList("090100f301ff000005", "090100f3011234568a"),
                framesOnPort5000(2, 0, () -> { c.setRed(); c.setColor(0x12, 0x34, 0x56); }));
    }

    /** A service that takes a frame and never answers holds the next one up for a second only. */
    @Test
    public void frameAfterAnUnansweredOneStillGoesOut() throws Exception {
        for (LedController c : new LedController[] {SicpLedController.getInstance(), PhilipsTabletLedController.getInstance()}) {
            // With the first frame left unanswered, the second colour still arrives. Colour 1, 2,
            // 3 ends in fa and 4, 5, 6 ends in fd, and both controllers must pass the same check.
            assertEquals(Arrays.asList("090100f301010203fa", "090100f301040506fd"),
                    framesOnPort5000(2, 1, () -> { c.setColor(1, 2, 3); c.setColor(4, 5, 6); }));
        }
    }

    @Test
    public void proDvxIntentBroadcastsColour() {
        new ProDvxIntentLedController(app).setRed();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The shadow keeps every broadcast in order, so the last entry is the one setRed just
        // sent.
        Intent i = sent.get(sent.size() - 1);
        assertEquals("action.CHANGE_LED_COLOR", i.getAction());
        assertEquals(0x50FF0000, i.getIntExtra("color", 0));
    }

    @Test
    public void lannerenSetsSurroundLight() {
        android.hardware.SurroundLight light = new android.hardware.SurroundLight();
        // The light is registered before the controller is built, so the controller finds this
        // object under the surroundlight name.
        shadowOf(app).setSystemService("surroundlight", light);
        LannerenLedController c = new LannerenLedController(app);
        c.setRed();
        assertEquals(1, light.getColor());
        c.setGreen();
        assertEquals(2, light.getColor());
        c.turnOff();
        assertEquals(0, light.getColor());
    }

    private static String elcLevels() {
        // Reads back the level jnielc holds for each of the three channels, joined with commas.
        return jnielc.level(0xa1) + "," + jnielc.level(0xa2) + "," + jnielc.level(0xa3);
    }

    @Test
    public void elcSetsChannelLevels() {
        ELCLedController c = ELCLedController.getInstance();
        c.setRed();
        // A full 255 channel shows as level 15 and a zero channel as 0.
        assertEquals("15,0,0", elcLevels());
        c.setColor(255, 255, 0);
        assertEquals("15,15,0", elcLevels());
        c.turnOff();
        assertEquals("0,0,0", elcLevels());
    }

    @Test
    public void uartPayloadCarriesColourForEveryLed() {
        // The expected payload is 211 bytes: 0x55 0xAA at the start, 0x88 at the end, and 52
        // four-byte groups from index 2 to 209.
        byte[] want = new byte[211];
        want[0] = 0x55;
        want[1] = (byte) 0xAA;
        want[210] = (byte) 0x88;
        for (int i = 2; i < 210; i += 4) {
            want[i] = (byte) 0xF4;
            // Each group is 0xF4 followed by blue, red and green: for colorPayload(1, 2, 3) that
            // is 3, 1, 2.
            want[i + 1] = 3;
            want[i + 2] = 1;
            want[i + 3] = 2;
        }
        assertArrayEquals(want, ProDvxLedUart.colorPayload(1, 2, 3));
    }
}
