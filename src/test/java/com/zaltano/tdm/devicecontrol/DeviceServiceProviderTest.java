package com.zaltano.tdm.devicecontrol;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zaltano.tdm.devicecontrol.deviceservices.BraviaDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.DefaultAndroidDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.DeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.LGDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.LannerenDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.PhilipsDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.ProDvx10SlbR23DeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.QbicDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.SamsungDeviceService;

import java.net.InetAddress;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultAndroidServiceWhenNothingAnswers() throws Exception {
        // Default Robolectric Build values match no Android-side rule, and no peer listens on port
        // 80 here.
        assertEquals(DefaultAndroidDeviceService.class, DeviceServiceProvider.getDeviceService(context).getClass());
    }

    @Test
    public void braviaWhenADisplayAnswersOnLocalhost() throws Exception {
        try (MockWebServer display = new MockWebServer()) {
            // One reply is queued for the probe; its body is a result list holding a standby
            // status.
            display.enqueue(new MockResponse.Builder().body("{\"result\":[{\"status\":\"standby\"}],\"id\":1}").build());
            display.start(InetAddress.getByName("127.0.0.1"), 80);
            assertEquals(BraviaDeviceService.class, DeviceServiceProvider.getDeviceService(context).getClass());
            assertEquals("/sony/system", display.takeRequest().getTarget());
        }
    }

    @Test
    public void androidSideServicesPickedByBuildValues() throws Exception {
        // Build values persist through the test, so each step clears the value set before it. The
        // model goes back to robolectric before the Qbic brand is set, and the brand to generic
        // before the TAB10S model, leaving one rule matched at a time.
        ShadowBuild.setModel("APPC-10SLB-R23");
        assertEquals(ProDvx10SlbR23DeviceService.class, DeviceServiceProvider.getDeviceService(context).getClass());
        ShadowBuild.setModel("robolectric");
        ShadowBuild.setBrand("Qbic");
        assertEquals(QbicDeviceService.class, DeviceServiceProvider.getDeviceService(context).getClass());
        ShadowBuild.setBrand("generic");
        ShadowBuild.setModel("TAB10S");
        assertEquals(LannerenDeviceService.class, DeviceServiceProvider.getDeviceService(context).getClass());
    }

    @Test
    public void externalDeviceServiceForEachBrand() throws Exception {
        // The array is read by brand.ordinal(), so its order must follow the declaration order of
        // DeviceBrand.
        Class<?>[] services = {BraviaDeviceService.class, LGDeviceService.class, SamsungDeviceService.class, PhilipsDeviceService.class};
        try (ProtocolPeers.TcpPeer philips = new ProtocolPeers.TcpPeer(5000, null); ProtocolPeers.TcpPeer samsung = new ProtocolPeers.TcpPeer(1515, null)) {
            for (DeviceBrand brand : DeviceBrand.values()) {
                // Each service is closed right after its class is checked, before the next brand
                // is built.
                try (DeviceService service = DeviceServiceProvider.getDeviceServiceForExternalDevice(new ExternalDevice(brand, "127.0.0.1"))) {
                    assertEquals(services[brand.ordinal()], service.getClass());
                }
            }
        }
    }
}
