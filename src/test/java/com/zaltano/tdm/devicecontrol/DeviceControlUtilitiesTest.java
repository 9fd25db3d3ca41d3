package com.zaltano.tdm.devicecontrol;

import static com.zaltano.tdm.devicecontrol.ProtocolPeers.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;
import com.zaltano.tdm.devicecontrol.utilities.conversions.SetToDataTypeConversion;
import com.zaltano.tdm.devicecontrol.utilities.modifiers.ByteArrayModifiers;
import com.zaltano.tdm.devicecontrol.utilities.modifiers.StringModifiers;
import com.zaltano.tdm.devicecontrol.utilities.networking.HTTPRequest;
import com.zaltano.tdm.devicecontrol.utilities.networking.TCPRequest;
import com.zaltano.tdm.devicecontrol.utilities.networking.UDPBroadcastTask;
import com.zaltano.tdm.devicecontrol.utilities.networking.UnsafeHTTPSRequest;
import com.zaltano.tdm.devicecontrol.utilities.networking.WakeOnLan;
import com.zaltano.tdm.devicecontrol.utilities.parser.XMLParser;
import com.zaltano.tdm.devicecontrol.utilities.security.BasicBase64Credentials;
import com.zaltano.tdm.devicecontrol.utilities.security.SHA1Hash;
import com.zaltano.tdm.devicecontrol.utilities.validation.InternalUnitValidation;
import com.zaltano.tdm.devicecontrol.utilities.validation.JSONValidation;
import com.zaltano.tdm.devicecontrol.utilities.validation.NumberInputRangeValidation;
import com.zaltano.tdm.devicecontrol.utilities.validation.StringValidation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The utilities the device services rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlUtilitiesTest {

    @Test
    public void xmlParserKeysEachTagByItsPathAndNumbersRepeats() {
        String xml = "<Status><Audio><VolumeMute>On</VolumeMute><Input><Volume>7</Volume></Input>"
                + "<Volume> 4 0\n</Volume><Volume>50</Volume></Audio></Status>";
        Map<String, String> expected = new TreeMap<>(Map.of("Status/Audio/VolumeMute", "On",
                "Status/Audio/Input/Volume", "7", "Status/Audio/Volume", "40", "Status/Audio/Volume1", "50"));
        assertEquals(expected, XMLParser.getMultipleXMLTagValues(xml, new HashSet<>(Arrays.asList("Volume", "VolumeMute"))));
    }

    @Test
    public void xmlParserKeepsEveryRepeatAndSkipsTabIndentation() {
        StringBuilder xml = new StringBuilder("<a>\r\n\t<E>\r\n\t\t<X>x</X>\r\n\t</E>\r\n\t<VM>m</VM>");
        Map<String, String> expected = new TreeMap<>(Map.of("a/VM", "m"));
        for (int i = 0; i < 12; i++) {
            xml.append("<V>").append(i).append("</V>");
            expected.put(i == 0 ? "a/V" : "a/V" + i, String.valueOf(i));
        }
        assertEquals(expected, XMLParser.getMultipleXMLTagValues(xml.append("</a>").toString(),
                new HashSet<>(Arrays.asList("E", "V", "VM"))));
    }

    @Test
    public void jsonValidationClosesACutOffLastElement() {
        assertEquals("{\"a\":\"b\",\"c\":\"d\"}", JSONValidation.fixLastElementInJSONString("{\"a\":\"b\",\"c\":\"d\""));
        assertEquals("{\"a\":1}", JSONValidation.fixLastElementInJSONString("{\"a\":1"));
        assertEquals("{\"a\":\"b\",\"c\":null}", JSONValidation.fixLastElementInJSONString("{\"a\":\"b\",\"c\":"));
        assertEquals("{\"a\":\"b\",\"c\":null}", JSONValidation.fixLastElementInJSONString("{\"a\":\"b\",\"c\""));
        assertEquals("[{\"a\":null}]", JSONValidation.fixLastElementInJSONString("[{\"a\":"));
        assertEquals("{\"a\":1}", JSONValidation.fixLastElementInJSONString("{\"a\":1}"));
        assertThrows(IllegalArgumentException.class, () -> JSONValidation.fixLastElementInJSONString("a:1"));
    }

    @Test
    public void conversionsAndModifiers() throws Exception {
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x0C}, ByteArrayConversion.hexToBytes("0xaB0c"));
        assertThrows(IllegalArgumentException.class, () -> ByteArrayConversion.hexToBytes("ABC"));
        assertEquals("FF00", ByteArrayConversion.bytesToHex(new byte[] {(byte) 0xFF, 0}));
        assertEquals(-2, ByteArrayConversion.bytesToInt(new byte[] {(byte) 0xFF, (byte) 0xFE}));
        assertEquals(255, ByteArrayConversion.bytesToUint(new byte[] {(byte) 0xFF}));
        assertEquals(65534, ByteArrayConversion.bytesToUint(new byte[] {(byte) 0xFF, (byte) 0xFE}));
        assertEquals("", SetToDataTypeConversion.stringBuilderSet(Collections.emptySet(), "/").toString());
        assertEquals(1.5, ByteArrayConversion.bytesToDouble(new byte[] {0x3F, (byte) 0xC0, 0, 0}), 0);
        assertThrows(UnsupportedEncodingException.class, () -> ByteArrayConversion.bytesToInt(new byte[3]));
        assertEquals("AB", StringModifiers.removeTrailingCharacters("AB00", "0"));
        assertEquals("007", StringModifiers.padLeftZerosUpToLength("7", 3));
        assertEquals("-x-", StringModifiers.addBidirectionalCharacterPadding("x", '-', 1));
        assertThrows(IllegalArgumentException.class, () -> StringModifiers.addRightCharacterPadding("x", '-', 0));
        assertEquals("ab", StringModifiers.removeNoneHumanReadableCharactersFromString("a\r\u0000b\ufffd"));
        assertEquals("OK", new String(ByteArrayModifiers.singleCharacterLeftSliceByteArray("OK\rrest".getBytes(), "\r")));
    }

    @Test
    public void rangeAudioAndNumberValidations() {
        assertTrue(NumberInputRangeValidation.intValueWithinRange(0) && NumberInputRangeValidation.intValueWithinRange(100));
        assertFalse(NumberInputRangeValidation.intValueWithinRange(101) || NumberInputRangeValidation.intValueWithinRange(-1, 5));
        assertFalse(NumberInputRangeValidation.intValueWithinRange(3, 5, 1));
        assertEquals("0a", InternalUnitValidation.validateAudioNumber(10));
        assertEquals("64", InternalUnitValidation.validateAudioNumber(100));
        assertThrows(UnsupportedOperationException.class, () -> InternalUnitValidation.validateAudioNumber(101));
        assertTrue(StringValidation.stringIsNumeric("-1.5"));
        for (String notNumeric : new String[] {null, "", "1a", "1.2.3", "1-", "--1", "1 2", "1,5", " ", "-", "."}) {
            assertFalse(notNumeric, StringValidation.stringIsNumeric(notNumeric));
        }
    }

    @Test
    public void wakeOnLanSendsTheMagicPacket() throws Exception {
        try (DatagramSocket peer = ProtocolPeers.udp(9)) {
            WakeOnLan.wakeOnLan("01-23-45-67-89-ab", InetAddress.getByName("127.0.0.1"));
            assertEquals("FFFFFFFFFFFF" + String.join("", Collections.nCopies(16, "0123456789AB")),
                    ByteArrayConversion.bytesToHex(ProtocolPeers.receive(peer)));
        }
    }

    @Test
    public void udpBroadcastTaskSendsItsMessage() throws Exception {
        try (DatagramSocket peer = ProtocolPeers.udp(0)) {
            new UDPBroadcastTask("hello", "127.0.0.1", peer.getLocalPort()).call();
            assertEquals("hello", new String(ProtocolPeers.receive(peer)));
        }
    }

    @Test
    public void sha1HashAndBasicCredentialsForAnAuthorizationHeader() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", SHA1Hash.sha1Hash("abc"));
        assertEquals("YWRtaW46c2VjcmV0", BasicBase64Credentials.usernamePasswordBase64Encoder("admin", "secret"));
    }

    @Test
    public void httpRequestThrowsOnAnErrorStatus() throws Exception {
        try (MockWebServer peer = ProtocolPeers.http(0, reply(404, "missing"))) {
            IOException error = assertThrows(IOException.class,
                    () -> HTTPRequest.httpRequest(peer.url("/x").toString(), "GET", null));
            assertEquals("Response code not OK: 404.", error.getMessage());
        }
    }

    @Test
    public void httpRequestReturnsAnEmptyBodyAsEmpty() throws Exception {
        try (MockWebServer peer = ProtocolPeers.http(0, reply(204, ""))) {
            assertEquals("", HTTPRequest.httpRequest(peer.url("/x").toString(), "POST", "x"));
        }
    }

    @Test
    public void tcpRequestThrowsWhenTheConnectionClosesBeforeAReply() {
        assertThrows(EOFException.class, () -> TCPRequest.makeTCPRequest(new ByteArrayInputStream(new byte[0]),
                new ByteArrayOutputStream(), 8, new byte[] {5}));
    }

    @Test
    public void unsafeHttpsRequestTrustsASelfSignedCertificateForAnotherName() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("unit.invalid").build();
        try (MockWebServer peer = new MockWebServer()) {
            peer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
            peer.enqueue(reply(200, "{\"value\":true}"));
            peer.enqueue(reply(401, ""));
            peer.enqueue(reply(200, ""));
            peer.start(InetAddress.getByName("127.0.0.1"), 0);
            String url = "https://127.0.0.1:" + peer.getPort() + "/v1.0/x";
            assertEquals("{\"value\":true}", UnsafeHTTPSRequest.unSafeHTTPSRequest(url, "PUT", "value=true",
                    Map.of("Authorization", "Basic a"), "application/x-www-form-urlencoded"));
            assertEquals("Basic a", peer.takeRequest(5, TimeUnit.SECONDS).getHeaders().get("Authorization"));
            assertThrows(ConnectException.class, () -> UnsafeHTTPSRequest.unSafeHTTPSRequest(url, "GET", null, null, null));
            assertEquals("", UnsafeHTTPSRequest.unSafeHTTPSRequest(url, "PUT", "value=true", null, null));
        }
    }
}
