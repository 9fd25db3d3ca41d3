/*
 * Drives the ADCP service against a scripted TCP peer on port 53595. One test runs commands after
 * a NOKEY greeting. The other answers a challenge greeting with a password and checks that a wrong
 * one stops the service from being built.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static com.zaltano.tdm.devicecontrol.ProtocolPeers.text;
import static org.junit.Assert.assertTrue;

import com.zaltano.tdm.devicecontrol.AVInput;
import com.zaltano.tdm.devicecontrol.Device;
import com.zaltano.tdm.devicecontrol.ProtocolPeers.TcpPeer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class ADCPDeviceServiceTest {

    private static DeviceService adcp(Map<String, String> extras) throws Exception {
        return new Device(1, "Hoi", "127.0.0.1", "adcp", new HashMap<>(extras)).getService();
    }

    @Test
    public void commandsWithoutChallenge() throws Exception {
        // Replies pair with requests in order; the last, err_cmd, answers the volume read from
        // getVolume.
        try (TcpPeer projector = new TcpPeer(53595, text("NOKEY\r\n"), text("\"on\"\r\n"), text("ok\r\n"),
                text("\"hdmi2\"\r\n"), text("ok\r\n"), text("\"on\"\r\n"), text("20\r\n"), text("ok\r\n"),
                text("[{\"operation\":1200},{\"light_src\":900}]\r\n"), text("err_cmd\r\n"));
             DeviceService service = adcp(Map.of())) {
            assertTrue(service.getPowerStatus());
            service.setPowerStatus(false);
            assertEquals(AVInput.HDMI_2, service.getInput());
            service.setInput(AVInput.PC_DSUB);
            assertTrue(service.getAudioMuteStatus());
            // The volume read returns 20 and the set sends 25, that is 20 plus 5.
            service.increaseVolume(5);
            // The timer reply holds two counters, and only light_src, 900, is reported.
            assertEquals(Arrays.asList(900.0), service.lampHours());
            assertThrows(UnsupportedOperationException.class, service::getVolume);
            // Requests are trimmed so that trailing line endings don't matter.
            assertEquals(Arrays.asList("power_status ?", "power \"off\"", "input ?", "input \"rgb1\"", "muting ?",
                    "volume ?", "volume 25", "timer ?", "volume ?"), projector.textRequests().stream().map(String::trim).collect(Collectors.toList()));
        }
    }

    @Test
    public void challengeAnsweredWithSha256OfItAndPassword() throws Exception {
        // The first recorded request is the 64-hex-digit answer to the challenge, sent before the
        // power query; standby then reads as off.
        try (TcpPeer projector = new TcpPeer(53595, text("abcd1234\r\n"), text("OK\r\n"), text("\"standby\"\r\n"));
             DeviceService service = adcp(Map.of("password", "Projector"))) {
            assertFalse(service.getPowerStatus());
            assertEquals("dec1ed19f4908700978c2dfd625a8cff5e2619c6977a633cabbe3bf99fc64568", projector.textRequests().get(0).trim());
        }
        try (TcpPeer projector = new TcpPeer(53595, text("abcd1234\r\n"), text("err_auth\r\n"))) {
            // The refusal comes while the service is built, so constructing it with a wrong
            // password throws SecurityException.
            assertThrows(SecurityException.class, () -> adcp(Map.of("password", "wrong")));
        }
    }
}
