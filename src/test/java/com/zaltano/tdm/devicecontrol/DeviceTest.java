/*
 * Checks three things about Device. getService must build the service class named by each protocol
 * string. updateFromOtherDevice must take the other device's configuration while keeping its own
 * id and queue id. lockService must hold the service lock until the returned ServiceLock is
 * closed. Services that talk TCP get local peers on their fixed ports while the protocol loop
 * runs.
 */
package com.zaltano.tdm.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltano.tdm.devicecontrol.deviceservices.ADCPDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.BarcoDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.BraviaDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.CiscoVideoConferencingDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.DeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.LGDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.PJLinkDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.PhilipsDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.SamsungDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.VisionExchangeDeviceService;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void getServiceMatchesEachProtocolName() throws Exception {
        // Protocol keys are lower-case; Map.of gives no iteration order, which is harmless because
        // each entry is checked on its own.
        Map<String, Class<?>> services = Map.of("lg", LGDeviceService.class, "bravia", BraviaDeviceService.class,
                "philips", PhilipsDeviceService.class, "samsung", SamsungDeviceService.class,
                "barco_clickshare", BarcoDeviceService.class, "adcp", ADCPDeviceService.class,
                "pj_link", PJLinkDeviceService.class, "cisco_videoconferencing", CiscoVideoConferencingDeviceService.class,
                "vision_exchange", VisionExchangeDeviceService.class);
        // Peers for the TCP protocols: Philips on 5000 and Samsung on 1515 are set up with null,
        // while the PJLink peer on 4352 and the ADCP peer on 53595 are set up with the text given.
        try (ProtocolPeers.TcpPeer philips = new ProtocolPeers.TcpPeer(5000, null); ProtocolPeers.TcpPeer samsung = new ProtocolPeers.TcpPeer(1515, null);
             ProtocolPeers.TcpPeer pjLink = new ProtocolPeers.TcpPeer(4352, ProtocolPeers.text("PJLINK 0\r"));
             ProtocolPeers.TcpPeer adcp = new ProtocolPeers.TcpPeer(53595, ProtocolPeers.text("NOKEY\r\n"))) {
            for (Map.Entry<String, Class<?>> entry : services.entrySet()) {
                // Every device gets a mutable extras map holding byteArrayBufferSize 48, whatever
                // its protocol.
                Device device = new Device(1, "Hoi", "127.0.0.1", entry.getKey(), new HashMap<>(Map.of("byteArrayBufferSize", "48")));
                try (DeviceService service = device.getService()) {
                    assertEquals(entry.getValue(), service.getClass());
                }
            }
        }
        // Matching is case-sensitive: upper-case LG gives null, as does a Device built with no
        // arguments.
        assertNull(new Device(1, "Hoi", "127.0.0.1", "LG", new HashMap<>()).getService());
        assertNull(new Device().getService());
    }

    @Test
    public void updateFromOtherDeviceCopiesConfigurationOnly() {
        // The final lock is left out; Gson reads the other fields by their Java names.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL).create();
        // The device being updated carries its own id 7, queue id q and group 1.
        Device device = gson.fromJson("{id:7,queueId:'q',deviceGroups:{'1':'a'}}", Device.class);
        Device other = gson.fromJson("{id:9,name:'new',host:'h',protocol:'adcp',protocolExtras:{password:'p'},alwaysInFront:true,"
                + "blockOnExternalInput:true,rotation:90,calendarId:3,deviceGroups:{'5':'b'}}", Device.class);

        device.updateFromOtherDevice(other);
        // Changing the other device's extras after the update leaves the device's copy at password
        // p, so the extras are copied, not shared.
        other.getProtocolExtras().put("password", "changed");
        // Id and queue id stay at 7 and q although the other device has id 9.
        assertEquals(7, device.getId());
        assertEquals("q", device.getQueueId());
        assertEquals("new h adcp 90 3", String.join(" ", device.getName(), device.getHost(), device.getProtocol(),
                String.valueOf(device.getRotation()), String.valueOf(device.getCalendarId())));
        assertTrue(device.isAlwaysInFront() && device.blocksOnExternalInput());
        assertEquals(Map.of("password", "p"), device.getProtocolExtras());

        device.updateFromOtherDevice(new Device());
        // The first update replaced group 1 with the other device's group 5; updating from a blank
        // Device leaves {5} in place.
        assertEquals(Set.of(5), device.getDeviceGroupIds());
    }

    @Test
    public void lockServiceHoldsTheLockUntilClosed() throws Exception {
        Device device = new Device();
        try (Device.ServiceLock lock = device.lockService()) {
            // tryLock runs on a second thread because the holding thread could take the lock again
            // if it is reentrant; on the other thread it fails while the lock is held.
            FutureTask<Boolean> otherThread = new FutureTask<>(() -> device.getServiceLock().tryLock());
            new Thread(otherThread).start();
            assertFalse(otherThread.get());
        }
        // Closing the ServiceLock at the end of the try block releases the lock.
        assertFalse(device.getServiceLock().isLocked());
    }
}
