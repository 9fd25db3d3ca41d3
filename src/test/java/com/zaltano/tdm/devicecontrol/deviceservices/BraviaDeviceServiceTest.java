package com.zaltano.tdm.devicecontrol.deviceservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Button;
import com.zaltano.tdm.devicecontrol.Device;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BraviaDeviceServiceTest {
    /**
     * Started in setUp and closed in tearDown, so each test gets its own server. Port 80 is fixed
     * here, and the Device below gets only the bare host 127.0.0.1.
     */
    private final MockWebServer display = new MockWebServer();
    private DeviceService bravia;

    @Before
    public void setUp() throws Exception {
        display.start(InetAddress.getByName("127.0.0.1"), 80);
        // The psk entry "1234" is the value request later expects in X-Auth-PSK. Wrapping Map.of
        // in a HashMap hands the Device a mutable map.
        bravia = new Device(1, "Hoi", "127.0.0.1", "bravia", new HashMap<>(Map.of("psk", "1234"))).getService();
    }

    @After
    public void tearDown() {
        display.close();
    }

    /**
     * Each body becomes one queued response, and MockWebServer serves them first-in first-out, one
     * per incoming request.
     */
    private void reply(String... bodies) {
        for (String body : bodies) {
            display.enqueue(new MockResponse.Builder().body(body).build());
        }
    }

    /** @return The body of the next request, after checking its path and pre-shared key. */
    private String request(String path) throws InterruptedException {
        // takeRequest blocks until a request has been recorded, so calling request more often than
        // the service sent requests would hang the test.
        RecordedRequest request = display.takeRequest();
        assertEquals(path, request.getTarget());
        assertEquals("1234", request.getHeaders().get("X-Auth-PSK"));
        return request.getBody().utf8();
    }

    @Test
    public void powerAndReboot() throws Exception {
        // Five replies for five calls: active, standby, an empty result for setPowerStatus, an
        // empty result for reboot, and then a status that is neither active nor standby.
        reply("{\"result\":[{\"status\":\"active\"}],\"id\":1}", "{\"result\":[{\"status\":\"standby\"}],\"id\":1}",
                "{\"result\":[],\"id\":1}", "{\"result\":[],\"id\":1}", "{\"result\":[{\"status\":\"unknown\"}],\"id\":1}");
        assertTrue(bravia.getPowerStatus());
        assertFalse(bravia.getPowerStatus());
        bravia.setPowerStatus(false);
        bravia.reboot();
        // The fifth reply's "unknown" status must raise UnsupportedOperationException rather than
        // map to either boolean.
        assertThrows(UnsupportedOperationException.class, bravia::getPowerStatus);
        assertTrue(request("/sony/system").contains("\"method\":\"getPowerStatus\""));
        // The second getPowerStatus request, whose body is not checked.
        request("/sony/system");
        // false must be sent as a JSON boolean inside params, with id 1.
        assertTrue(request("/sony/system").contains("\"method\":\"setPowerStatus\",\"id\":1,\"params\":[{\"status\":false}]"));
        assertTrue(request("/sony/system").contains("\"method\":\"requestReboot\""));
    }

    @Test
    public void inputsMapToExternalInputUris() throws Exception {
        // Four replies: an HDMI 2 URI, an empty result for setInput, a CEC URI with no AVInput
        // counterpart, and an error array.
        reply("{\"result\":[{\"uri\":\"extInput:hdmi?port=2\",\"title\":\"HDMI 2\"}],\"id\":1}", "{\"result\":[],\"id\":1}",
                "{\"result\":[{\"uri\":\"extInput:cec?type=player\"}],\"id\":1}", "{\"error\":[7,\"Illegal State\"],\"id\":1}");
        assertEquals(AVInput.HDMI_2, bravia.getInput());
        bravia.setInput(AVInput.AV_1);
        assertThrows(UnsupportedOperationException.class, bravia::getInput);
        // The error array in the fourth reply surfaces as an IOException rather than a result.
        assertThrows(IOException.class, bravia::getInput);
        // OPS is refused with IllegalStateException before anything is sent; the request count of
        // 4 checked at the end shows no fifth request went out.
        assertThrows(IllegalStateException.class, () -> bravia.setInput(AVInput.OPS));
        request("/sony/avContent");
        // AV_1 is sent as the composite external-input URI with port 1.
        assertTrue(request("/sony/avContent").contains("\"params\":[{\"uri\":\"extInput:composite?port=1\"}]"));
        assertEquals(4, display.getRequestCount());
    }

    @Test
    public void volumeAndMuteOfTheSpeaker() throws Exception {
        // The headphone entry comes first, so reading 18 and unmuted shows the service picks the
        // entry whose target is speaker, not the first one.
        String volumes = "{\"result\":[[{\"target\":\"headphone\",\"volume\":5,\"mute\":true},"
                + "{\"target\":\"speaker\",\"volume\":18,\"mute\":false}]],\"id\":1}";
        reply(volumes, volumes, "{\"result\":[],\"id\":1}", "{\"result\":[],\"id\":1}");
        assertEquals(18, bravia.getVolume());
        assertFalse(bravia.getAudioMuteStatus());
        // The decrease goes out as a relative change, the string "-3" on the speaker target, as
        // the third request shows.
        bravia.decreaseVolume(3);
        bravia.setAudioMute(true);
        // 101 is refused locally; no reply is queued for it and only four requests are taken.
        assertThrows(IllegalArgumentException.class, () -> bravia.setVolume(101));
        request("/sony/audio");
        request("/sony/audio");
        assertTrue(request("/sony/audio").contains("\"params\":[{\"target\":\"speaker\",\"volume\":\"-3\"}]"));
        assertTrue(request("/sony/audio").contains("\"method\":\"setAudioMute\",\"id\":1,\"params\":[{\"status\":true}]"));
    }

    @Test
    public void buttonsSendTheCodeTheDisplayLists() throws Exception {
        // The result holds a header object and then the list of name/value pairs, so each button's
        // code is found by its name in that list.
        String codes = "{\"result\":[{\"bundled\":true,\"type\":\"RM-J1100\"},[{\"name\":\"Confirm\",\"value\":\"AAAAAQAAAAEAAABlAw==\"},"
                + "{\"name\":\"ChannelUp\",\"value\":\"AAAAAQAAAAEAAAAQAw==\"}]],\"id\":1}";
        // Three replies: the code list for setChannelUp, a SOAP envelope for the IRCC send, and
        // the code list again for the RED press, which has no listed name and so throws.
        reply(codes, "<s:Envelope/>", codes);
        bravia.setChannelUp();
        assertThrows(UnsupportedOperationException.class, () -> bravia.pressButton(Button.RED));
        assertTrue(request("/sony/system").contains("\"method\":\"getRemoteControllerInfo\""));
        // The IRCC send is SOAP rather than JSON, so it is checked by hand instead of through
        // request: its path, its SOAPACTION header and the ChannelUp value inside IRCCCode.
        RecordedRequest ircc = display.takeRequest();
        assertEquals("/sony/IRCC", ircc.getTarget());
        assertEquals("\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", ircc.getHeaders().get("SOAPACTION"));
        assertTrue(ircc.getBody().utf8().contains("<IRCCCode>AAAAAQAAAAEAAAAQAw==</IRCCCode>"));
    }
}
