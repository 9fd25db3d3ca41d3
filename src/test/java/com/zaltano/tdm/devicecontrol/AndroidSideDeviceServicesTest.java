/*
 * Builds the ProDvx, Qbic and Lanneren device services directly from one Device. Each is checked
 * against what the Robolectric environment lets it touch: Build values, local HTTP peers and the
 * shadow power manager. noOpFollowsBuild shows that each service becomes a no-op only once
 * ShadowBuild reports its own model or brand. The power tests start a MockWebServer on the fixed
 * loopback port each service calls, then read the requests back in the order the calls were made.
 */
package com.zaltano.tdm.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltano.tdm.devicecontrol.deviceservices.LannerenDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.ProDvx10SlbR23DeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.QbicDeviceService;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * What the ProDvx, Qbic and Lanneren services add to the Android-side base, each made as
 * DeviceServiceProvider makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSideDeviceServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One device with an empty protocol string and an empty extras map is passed to every service
     * constructor.
     */
    private final Device device = new Device(1, "hoi", "localhost", "", new LinkedHashMap<>());

    @Test
    public void noOpFollowsBuild() {
        // Under Robolectric's default Build values, none of the three services is a no-op.
        assertFalse(new ProDvx10SlbR23DeviceService(device, context).noOp());
        assertFalse(new QbicDeviceService(device, context).noOp());
        assertFalse(new LannerenDeviceService(device, context).noOp());
        ShadowBuild.setModel("APPC-10SLB-R23");
        assertTrue(new ProDvx10SlbR23DeviceService(device, context).noOp());
        // ShadowBuild values persist within the test, so the ProDvx model is still set when the
        // brand changes; each step checks only the service whose value was just set.
        ShadowBuild.setBrand("Qbic");
        assertTrue(new QbicDeviceService(device, context).noOp());
        ShadowBuild.setModel("TAB10S");
        assertTrue(new LannerenDeviceService(device, context).noOp());
    }

    @Test
    public void proDvxPowerThroughLocalHttp() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().build());
            server.enqueue(new MockResponse.Builder().build());
            server.start(InetAddress.getByName("127.0.0.1"), 3535);
            ProDvx10SlbR23DeviceService service = new ProDvx10SlbR23DeviceService(device, context);
            service.setPowerStatus(true);
            service.setPowerStatus(false);
            // takeRequest waits at most five seconds, so a call that never reaches the server
            // fails here instead of hanging; wake comes first because setPowerStatus(true) was
            // called first.
            assertEquals("/v1/wakeupDevice", server.takeRequest(5, TimeUnit.SECONDS).getUrl().encodedPath());
            assertEquals("/v1/sleepDevice", server.takeRequest(5, TimeUnit.SECONDS).getUrl().encodedPath());
        }
    }

    /** The display state is read and set on port 8080; a failed read counts as off. */
    @Test
    public void qbicPowerThroughLocalHttp() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().body("{\"value\":true}").build());
            // The 500 answer carries a true value, so the false read in the second assertion comes
            // from the error status alone, not from the body.
            server.enqueue(new MockResponse.Builder().code(500).body("{\"value\":true}").build());
            // The empty object answers the POST sent by setPowerStatus(false); its body is not
            // checked.
            server.enqueue(new MockResponse.Builder().body("{}").build());
            server.start(InetAddress.getByName("127.0.0.1"), 8080);
            QbicDeviceService service = new QbicDeviceService(device, context);
            assertTrue(service.getPowerStatus());
            assertFalse(service.getPowerStatus());
            service.setPowerStatus(false);
            assertEquals("/v1/settings/display_state", server.takeRequest(5, TimeUnit.SECONDS).getTarget());
            // The second, failed read is taken and discarded so that the next request is the POST.
            server.takeRequest(5, TimeUnit.SECONDS);
            RecordedRequest set = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST /v1/settings/display_state", set.getMethod() + " " + set.getTarget());
            // The POST body is JSON whose value field carries the requested state, false here.
            assertFalse(new JSONObject(set.getBody().utf8()).getBoolean("value"));
        }
    }

    /** Off holds a partial wake lock so the player keeps running; on releases it. */
    @Test
    public void lannerenPowerHoldsWakeLockWhileOff() {
        LannerenDeviceService service = new LannerenDeviceService(device, context);
        service.setPowerStatus(false);
        // getLatestWakeLock returns the lock most recently created through the shadow power
        // manager, which is the one the off call took.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.setPowerStatus(true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
