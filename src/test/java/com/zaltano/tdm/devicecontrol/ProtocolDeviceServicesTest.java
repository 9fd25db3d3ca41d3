package com.zaltano.tdm.devicecontrol;

import static com.zaltano.tdm.devicecontrol.ProtocolPeers.hex;
import static com.zaltano.tdm.devicecontrol.ProtocolPeers.reply;
import static com.zaltano.tdm.devicecontrol.ProtocolPeers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaltano.tdm.devicecontrol.ProtocolPeers.TcpPeer;
import com.zaltano.tdm.devicecontrol.deviceservices.DeviceService;
import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The network device services against peers on 127.0.0.1 at the ports they use.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolDeviceServicesTest {

    /**
     * Builds a service through Device from a protocol name and extras given flat as key, value,
     * key, value; an odd count of extras fails with an index error on the last key.
     */
    private static DeviceService service(String protocol, String... extras) throws Exception {
        Map<String, String> protocolExtras = new HashMap<>();
        for (int i = 0; i < extras.length; i += 2) {
            protocolExtras.put(extras[i], extras[i + 1]);
        }
        return new Device(1, "d", "127.0.0.1", protocol, protocolExtras).getService();
    }

    /**
     * Goes through DeviceServiceProvider by brand instead of by protocol name, still pointed at
     * 127.0.0.1.
     */
    private static DeviceService external(DeviceBrand brand) throws Exception {
        return DeviceServiceProvider.getDeviceServiceForExternalDevice(new ExternalDevice(brand, "127.0.0.1"));
    }

    @Test
    public void lgKeepsEachSettingOnItsOidOverSnmp() throws Exception {
        // Prefix shared by every OID the agent serves; logged sets drop it, so setting 01 on this
        // prefix plus 4.0 is logged as "4.0=01".
        String oid = "1.3.6.1.4.1.7824.300.3.";
        // Written by the agent's responder while the test thread asserts on it, hence the
        // concurrent map and the synchronized list.
        Map<String, String> mib = new ConcurrentHashMap<>(Map.of(oid + "4.0", "00", oid + "2.0", "A0"));
        List<String> sets = Collections.synchronizedList(new ArrayList<>());
        // Binds SNMP's standard port 161 on loopback, where the LG service is expected to send its
        // requests.
        Snmp agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")));
        agent.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU pdu = event.getPDU();
                // Each binding is answered in place: a SET first stores and logs its value, then
                // every request type gets the stored value back, and an OID never stored answers
                // an empty string.
                for (VariableBinding binding : pdu.getVariableBindings()) {
                    String key = binding.getOid().toDottedString();
                    if (pdu.getType() == PDU.SET) {
                        mib.put(key, binding.getVariable().toString());
                        sets.add(key.substring(oid.length()) + "=" + binding.getVariable());
                    }
                    binding.setVariable(new OctetString(mib.getOrDefault(key, "")));
                }
                // The same PDU, with its bindings rewritten, goes back as the response, so it
                // keeps the request ID of the query it answers.
                pdu.setType(PDU.RESPONSE);
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), pdu,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch (MessageException e) {
                    // processPdu cannot throw the checked MessageException, so a failed send is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
                // Marks the request as answered by this responder.
                event.setProcessed(true);
            }
        });
        // The agent listens before the service is created in the try below, so the service's first
        // request finds it up.
        agent.listen();
        try (DeviceService lg = external(DeviceBrand.LG)) {
            // The stored 00 must read as on; setting off then stores 01, which the next read must
            // report as off.
            assertTrue(lg.getPowerStatus());
            lg.setPowerStatus(false);
            assertFalse(lg.getPowerStatus());
            assertEquals(AVInput.HDMI_1, lg.getInput());
            lg.setInput(AVInput.HDMI_2);
            // setVolume(50) stores 32 at 6.0, which getVolume reads back as 50; increaseVolume(60)
            // then writes 64 at the same OID.
            lg.setVolume(50);
            assertEquals(50, lg.getVolume());
            lg.increaseVolume(60);
            lg.setAudioMute(true);
            assertTrue(lg.getAudioMuteStatus());
            lg.pressButton(Button.HOME);
            // Only SETs are logged, in call order; the reads between them leave no entry, and
            // setInput and pressButton both write OID 23.0 with different values.
            assertEquals(Arrays.asList("4.0=01", "23.0=CC", "6.0=32", "6.0=64", "5.0=00", "23.0=7C"), sets);
            // With 02 at the power OID, reading power must throw UnsupportedOperationException
            // instead of returning either state.
            mib.put(oid + "4.0", "02");
            assertThrows(UnsupportedOperationException.class, lg::getPowerStatus);
        } finally {
            // Closing the agent frees port 161 even when an assertion above failed.
            agent.close();
        }
    }

    @Test
    public void philipsSendsSicpFramesWithTheirChecksum() throws Exception {
        // The Philips peer sends no greeting and gives one scripted reply per request; this ack
        // answers each set command.
        byte[] ack = hex("0501000602");
        try (TcpPeer peer = new TcpPeer(5000, null, hex("06010119021D"), ack, hex("090101AD0D000100A8"), ack,
                hex("070101451E1E42"), ack, hex("07010145000042"), ack, ack, hex("0501001511"));
             DeviceService philips = external(DeviceBrand.Philips)) {
            assertTrue(philips.getPowerStatus());
            philips.setPowerStatus(false);
            assertEquals(AVInput.HDMI_1, philips.getInput());
            philips.setInput(AVInput.HDMI_2);
            // Mute keeps the level and sets 0, a second mute keeps it too; unmute sets it back.
            philips.setAudioMute(true);
            // Each mute is a volume read followed by a set, four frames for the two mutes, while
            // the unmute needs only the set carrying the level from the first read.
            philips.setAudioMute(true);
            philips.setAudioMute(false);
            // The last scripted reply answers this read, and the service must refuse it with
            // UnsupportedOperationException.
            assertThrows(UnsupportedOperationException.class, philips::getPowerStatus);
            // Compared as hex, ten requests for the ten scripted replies, one to one.
            assertEquals(Arrays.asList("050100191D", "06010018011E", "050100ADA9", "090100AC06090100AA",
                    "0501004541", "07010044000042", "0501004541", "07010044000042", "070100441E1E42", "050100191D"),
                    peer.hexRequests());
        }
    }

    @Test
    public void samsungSendsMdcFramesWithTheirChecksum() throws Exception {
        byte[] ack = hex("AAFF010341110055");
        // Sixteen replies for sixteen requests; the plain ack answers every set, including each
        // repeated frame.
        try (TcpPeer peer = new TcpPeer(1515, null, hex("AAFF010341110156"), ack, ack, ack, hex("AAFF010341142179"),
                hex("AAFF010341140860"), ack, hex("AAFF010341123288"), ack, ack, hex("AAFF010341130158"), ack, ack,
                ack, ack, hex("AAFF01034E110163"));
             DeviceService samsung = external(DeviceBrand.Samsung)) {
            assertTrue(samsung.getPowerStatus());
            // The expected list below shows the off frame three times, each answered by an ack;
            // reboot likewise sends its frame three times.
            samsung.setPowerStatus(false);
            assertEquals(AVInput.HDMI_1, samsung.getInput());
            // The two input reads send the same frame but get different replies, which must map to
            // HDMI_1 and then VIDEO.
            assertEquals(AVInput.VIDEO, samsung.getInput());
            samsung.setInput(AVInput.HDMI_2);
            assertEquals(50, samsung.getVolume());
            samsung.setVolume(50);
            samsung.setAudioMute(true);
            assertTrue(samsung.getAudioMuteStatus());
            samsung.pressButton(Button.HOME);
            samsung.reboot();
            assertThrows(UnsupportedOperationException.class, samsung::getPowerStatus);
            String off = "AA1101010013";
            String reboot = "AA1101010215";
            // Compared as hex in order; the final power read sends the same frame as the first.
            assertEquals(Arrays.asList("AA11010012", off, off, off, "AA14010015", "AA14010015", "AA1401012339",
                    "AA12010013", "AA1201013246", "AA1301010116", "AA13010014", "AAB00101792B", reboot, reboot,
                    reboot, "AA11010012"), peer.hexRequests());
        }
    }

    @Test
    public void pjLinkWithoutPassword() throws Exception {
        // The peer opens with a PJLink greeting without a challenge, then gives one reply per
        // command.
        try (TcpPeer peer = new TcpPeer(4352, text("PJLINK 0\r"), text("%1POWR=1\r"), text("%1POWR=OK\r"),
                text("%1INPT=32\r"), text("%1INPT=OK\r"), text("%1AVMT=31\r"), text("%1AVMT=OK\r"),
                text("%1POWR=ERR3\r"), text("%1LAMP=1200 1 30 0\r"));
             DeviceService pjLink = service("pj_link")) {
            assertTrue(pjLink.getPowerStatus());
            pjLink.setPowerStatus(false);
            // INPT=32 reads as HDMI_1 and setting HDMI_2 sends 33; further on, AVMT=31 reads as
            // muted and unmuting sends 20.
            assertEquals(AVInput.HDMI_1, pjLink.getInput());
            pjLink.setInput(AVInput.HDMI_2);
            assertTrue(pjLink.getAudioMuteStatus());
            pjLink.setAudioMute(false);
            // ERR3 as the power reply makes the read throw UnsupportedOperationException.
            assertThrows(UnsupportedOperationException.class, pjLink::getPowerStatus);
            // Taken before lampHours runs, so the LAMP query is not in this list; the lamp reply
            // is the last scripted one.
            assertEquals(Arrays.asList("%1POWR ?\r", "%1POWR 0\r", "%1INPT ?\r", "%1INPT 33\r", "%1AVMT ?\r",
                    "%1AVMT 20\r", "%1POWR ?\r"), peer.textRequests());
            // The reply holds hours and an on/off flag for each lamp.
            assertEquals(Arrays.asList(1200.0, 30.0), pjLink.lampHours());
        }
    }

    @Test
    public void pjLinkWithPasswordPutsTheDigestBeforeEachCommandAndRefusesAWrongOne() throws Exception {
        // A greeting carrying a challenge; both blocks use it, each with a fresh peer rebinding
        // port 4352.
        String challenge = "PJLINK 1 498e4a67\r";
        try (TcpPeer peer = new TcpPeer(4352, text(challenge), text("%1POWR=0\r"));
             DeviceService pjLink = service("pj_link", "password", "JBMIAProjectorLink")) {
            assertFalse(pjLink.getPowerStatus());
            // The digest travels in the same request as the first command, ahead of it; the check
            // ignores case so either hex case passes.
            String expected = "5d8409bc1c3fa39749434aa3a5c38682%1POWR ?\r";
            assertTrue(peer.textRequests().get(0), expected.equalsIgnoreCase(peer.textRequests().get(0)));
        }
        try (TcpPeer peer = new TcpPeer(4352, text(challenge), text("PJLINK ERRA\r"));
             DeviceService pjLink = service("pj_link", "password", "wrong")) {
            // The peer answers the first command with ERRA, which the service must raise as
            // SecurityException even for noOp.
            assertThrows(SecurityException.class, pjLink::noOp);
        }
    }

    @Test
    public void ciscoSendsXmlWithBasicAuthorization() throws Exception {
        // One audio body is reused for getVolume, increaseVolume's read and the mute read, each
        // giving volume 40 and mute on.
        MockResponse audio = reply(200, "<Status><Audio><Volume>40</Volume><VolumeMute>On</VolumeMute></Audio></Status>");
        MockResponse ok = reply(200, "<Result status=\"OK\"/>");
        try (MockWebServer peer = ProtocolPeers.http(80,
                reply(200, "<Status><Standby><State>Off</State></Standby></Status>"), ok, audio, audio, ok, audio, ok,
                ok, reply(200, "<Status><Standby><State>EnteringStandby</State></Standby></Status>"));
             DeviceService cisco = service("cisco_videoconferencing", "username", "admin", "password", "secret")) {
            // Standby state Off reads as powered on; EnteringStandby at the end must throw
            // UnsupportedOperationException.
            assertTrue(cisco.getPowerStatus());
            cisco.setPowerStatus(false);
            assertEquals(40, cisco.getVolume());
            // 40 plus 70 is 110, and the expected set below carries level 100.
            cisco.increaseVolume(70);
            assertTrue(cisco.getAudioMuteStatus());
            cisco.setAudioMute(false);
            cisco.reboot();
            assertThrows(UnsupportedOperationException.class, cisco::getPowerStatus);
            String put = "POST /putxml <Command>";
            String state = "GET /getxml?location=/Status/Standby/State ";
            List<String> requests = new ArrayList<>();
            // One request per scripted reply, each carrying the same Basic header; takeRequest
            // returns null after five seconds, which fails the test at the header check.
            for (int i = 0; i < 9; i++) {
                RecordedRequest request = peer.takeRequest(5, TimeUnit.SECONDS);
                assertEquals("Basic YWRtaW46c2VjcmV0", request.getHeaders().get("Authorization"));
                // A missing or empty body adds nothing, which is why the GET entries end in a
                // space.
                requests.add(request.getMethod() + " " + request.getTarget() + " "
                        + (request.getBody() == null ? "" : request.getBody().utf8()));
            }
            assertEquals(Arrays.asList(state, put + "<Standby><Activate/></Standby></Command>",
                    "GET /getxml?location=/Status/Audio ", "GET /getxml?location=/Status/Audio ",
                    put + "<Audio><Volume><Set command=\"True\"><Level>100</Level></Set></Volume></Audio></Command>",
                    "GET /getxml?location=/Status/Audio/VolumeMute ",
                    put + "<Audio><Volume><Unmute/></Volume></Audio></Command>",
                    put + "<SystemUnit><Boot><Action>Restart</Action></Boot></SystemUnit></Command>", state), requests);
        }
    }

    @Test
    public void visionExchangeTurnsOffAndRebootsOverHttpAndWakesOnLan() throws Exception {
        // Three HTTP replies: power-off and the first reboot succeed, and the second reboot gets
        // 500 and must throw IOException.
        try (MockWebServer peer = ProtocolPeers.http(5544, reply(200, "ok"), reply(200, "ok"), reply(500, ""));
             DatagramSocket wakeOnLan = ProtocolPeers.udp(9);
             DeviceService visionExchange = service("vision_exchange", "mac_address", "01:23:45:67:89:AB")) {
            // Only two requests are taken below and the first must be /power/off, so this power
            // read sends nothing to the HTTP peer.
            assertTrue(visionExchange.getPowerStatus());
            visionExchange.setPowerStatus(false);
            visionExchange.reboot();
            assertThrows(IOException.class, visionExchange::reboot);
            // Only the two successful requests are checked, for their path and the User-Agent the
            // service sends.
            for (String path : new String[] {"/power/off", "/reboot"}) {
                RecordedRequest request = peer.takeRequest(5, TimeUnit.SECONDS);
                assertEquals(path, request.getTarget());
                assertEquals("TEOS Manage", request.getHeaders().get("User-Agent"));
            }
            // Powering on goes out over UDP port 9 instead of HTTP.
            visionExchange.setPowerStatus(true);
            byte[] packet = ProtocolPeers.receive(wakeOnLan);
            // A wake-on-LAN packet is six 0xFF bytes followed by the MAC sixteen times, so bytes
            // 96 to 101 hold the last copy: 6 + 15 × 6 = 96.
            assertEquals("0123456789AB", ByteArrayConversion.bytesToHex(Arrays.copyOfRange(packet, 96, 102)));
        }
    }
}
