/*
 * Runs the ClickShare service over HTTPS against a MockWebServer on port 4001 whose certificate
 * names 127.0.0.1. Five queued replies answer two standby reads, a power set and a reboot, and a
 * final read gets 401. The recorded requests are then checked for method, path, body and the Basic
 * header.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaltano.tdm.devicecontrol.Device;

import java.net.ConnectException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcoDeviceServiceTest {

    /**
     * Builds the JSON body of a standby read for the given value.
     */
    private static String standby(boolean value) {
        return "{\"status\":200,\"message\":\"OK\",\"data\":{\"name\":\"StandbyState\",\"value\":" + value + "}}";
    }

    @Test
    public void powerAndRebootOverHttpsWithSelfSignedCertificate() throws Exception {
        // The certificate is handed only to the server; the service is given no copy of it here.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        try (MockWebServer unit = new MockWebServer()) {
            unit.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
            unit.start(InetAddress.getByName("127.0.0.1"), 4001);
            for (String body : new String[]{standby(true), standby(false), "{\"status\":200}", "{\"status\":200}"}) {
                unit.enqueue(new MockResponse.Builder().body(body).build());
            }
            unit.enqueue(new MockResponse.Builder().code(401).body("{\"status\":401}").build());
            DeviceService barco = new Device(1, "Hoi", "127.0.0.1", "barco_clickshare",
                    new HashMap<>(Map.of("username", "integrator", "password", "secret"))).getService();

            // Standby true must read as off and standby false as on.
            assertFalse(barco.getPowerStatus());
            assertTrue(barco.getPowerStatus());
            // Powering on must go out as a PUT of value=false to the standby path.
            barco.setPowerStatus(true);
            barco.reboot();
            // The 401 reply must surface as ConnectException.
            assertThrows(ConnectException.class, barco::getPowerStatus);
            // Volume must throw UnsupportedOperationException; no reply is queued for it.
            assertThrows(UnsupportedOperationException.class, barco::getVolume);

            RecordedRequest get = unit.takeRequest();
            assertEquals("GET /v1.0/Display/StandbyState", get.getMethod() + " " + get.getTarget());
            assertEquals("Basic aW50ZWdyYXRvcjpzZWNyZXQ=", get.getHeaders().get("Authorization"));
            // The second standby read is taken without checks.
            unit.takeRequest();
            RecordedRequest power = unit.takeRequest();
            assertEquals("PUT /v1.0/Display/StandbyState value=false", power.getMethod() + " " + power.getTarget() + " " + power.getBody().utf8());
            RecordedRequest reboot = unit.takeRequest();
            assertEquals("PUT /v1.0/Configuration/RestartSystem value=true", reboot.getMethod() + " " + reboot.getTarget() + " " + reboot.getBody().utf8());
        }
    }
}
