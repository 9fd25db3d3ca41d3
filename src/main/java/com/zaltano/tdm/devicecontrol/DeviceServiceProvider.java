/*
 * Picks the control service for the device this app runs on by probing candidate protocols against
 * localhost in a fixed order and returning the first whose noOp check succeeds, falling back to a
 * default Android service. For a display reached over the network, a service is chosen directly
 * from its brand instead. Small factory helpers build the placeholder Device records that each
 * service is bound to.
 */
package com.zaltano.tdm.devicecontrol;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zaltano.tdm.devicecontrol.deviceservices.ADCPDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.BarcoDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.BraviaDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.CiscoVideoConferencingDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.DefaultAndroidDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.DeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.LGDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.PJLinkDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.PhilipsDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.ProDvx10SlbR23DeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.QbicDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.LannerenDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.SamsungDeviceService;
import com.zaltano.tdm.devicecontrol.deviceservices.VisionExchangeDeviceService;

import java.io.IOException;
import java.util.LinkedHashMap;

import kotlin.NotImplementedError;

public class DeviceServiceProvider {

    /**
     * Number of Bravia probes made only when the build manufacturer is Sony; other makers get one
     * probe.
     */
    private static final int BRAVIA_RETRY_COUNT = 3;
    private static final long BRAVIA_RETRY_DELAY_MS = 5000;

    /**
     * Order matters because the first successful noOp wins, so an earlier protocol that also
     * answers hides later ones. Each probe instance is discarded and a fresh service is built for
     * the return value. Some probes swallow every Exception, LG and Philips swallow only
     * IOException, and the Bravia, Barco and Cisco probes catch nothing, so an exception there
     * ends the search and propagates to the caller.
     */
    public static DeviceService getDeviceService(Context context) throws ClassNotFoundException {

        Device braviaDevice = createSonyDevice("localhost");
        int retryCount = Build.MANUFACTURER.equalsIgnoreCase("sony") ? BRAVIA_RETRY_COUNT : 1;

        // With three attempts the loop sleeps only between attempts, so a Sony device that never
        // answers waits two delays, 10 000 ms in all, before trying the other protocols. An
        // interrupt only cuts the current delay short and is then discarded.
        for (int i = 0; i < retryCount; i++) {
            if (new BraviaDeviceService(braviaDevice).noOp()) return new BraviaDeviceService(braviaDevice);
            if (i < retryCount - 1) {
                Log.w("DeviceServiceProvider", "Bravia noOp failed, retrying in " + BRAVIA_RETRY_DELAY_MS + "ms (attempt " + (i + 1) + "/" + retryCount + ")");
                try { Thread.sleep(BRAVIA_RETRY_DELAY_MS); } catch (InterruptedException ignored) {}
            }
        }

        // This record with an empty protocol is shared by the three context-based probes below and
        // by the final fallback service.
        Device device = new Device(1, "hoi", "localhost", "", new LinkedHashMap<>());
        try {
            if (new ProDvx10SlbR23DeviceService(device, context).noOp()) return new ProDvx10SlbR23DeviceService(device, context);
        } catch (Exception ignored) {
        }

        try {
            if (new QbicDeviceService(device, context).noOp()) return new QbicDeviceService(device, context);
        } catch (Exception ignored) {
        }

        try {
            if (new LannerenDeviceService(device, context).noOp()) return new LannerenDeviceService(device, context);
        } catch (Exception ignored) {
        }

        Device barco = new Device(1, "Hoi", "localhost", "barco_clickshare", new LinkedHashMap<>());

        if (new BarcoDeviceService(barco).noOp()) return new BarcoDeviceService(barco);

        Device adcp = new Device(1, "Hoi", "localhost", "adcp", new LinkedHashMap<>());
        try {
            if (new ADCPDeviceService(adcp).noOp()) return new ADCPDeviceService(adcp);
        } catch (Exception ignored) {
        }

        Device ciscoDevice = new Device(1, "Hoi", "localhost", "cisco_videoconferencing", new LinkedHashMap<>());
        if (new CiscoVideoConferencingDeviceService(ciscoDevice).noOp()) return new CiscoVideoConferencingDeviceService(ciscoDevice);

        Device lgDevice = createLGDevice("localhost");
        try {
            if (new LGDeviceService(lgDevice).noOp()) {
                return new LGDeviceService(lgDevice);
            }
        } catch (IOException ignored) {
        }

        // Check if it's a Philips device
        Device philipsDevice = createPhilipsDevice("localhost");
        try {
            if (new PhilipsDeviceService(philipsDevice).noOp()) {
                return new PhilipsDeviceService(philipsDevice);
            }
        } catch (IOException ignored) {
        }

        try {
            Device pjLinkDevice = new Device(1, "Hoi", "localhost", "pj_link", new LinkedHashMap<>());
            if (new PJLinkDeviceService(pjLinkDevice).noOp()) {
                return new PJLinkDeviceService(pjLinkDevice);
            }
        } catch (Exception ignored) {
        }

        try {
            Device samsungLinkDevice = createSamsungDevice("localhost");
            if (new SamsungDeviceService(samsungLinkDevice).noOp()) {
                return new SamsungDeviceService(samsungLinkDevice);
            }
        } catch (Exception ignored) {
        }

        try {
            Device visionExchangeDevice = new Device(1, "Hoi", "localhost", "vision_exchange", new LinkedHashMap<>());
            if (new VisionExchangeDeviceService(visionExchangeDevice).noOp()) {
                return new VisionExchangeDeviceService(visionExchangeDevice);
            }
        } catch (Exception ignored) {
        }

        // Reached only when no probe answered, so the returned service always uses the
        // empty-protocol record.
        return new DefaultAndroidDeviceService(device, context);
    }

    /**
     * Every current brand has a case; the default would only be reached by a brand added later,
     * and a null brand throws NullPointerException from the switch.
     */
    public static DeviceService getDeviceServiceForExternalDevice(ExternalDevice externalDevice) throws Exception {
        switch (externalDevice.deviceBrand) {
            case LG:
                return new LGDeviceService(createLGDevice(externalDevice.ipAddress));
            case Sony:
                return new BraviaDeviceService(createSonyDevice(externalDevice.ipAddress));
            case Philips:
                return new PhilipsDeviceService(createPhilipsDevice(externalDevice.ipAddress));
            case Samsung:
                return new SamsungDeviceService(createSamsungDevice(externalDevice.ipAddress));
            default:
                throw new NotImplementedError();
        }
    }

    /**
     * The helpers all use id 1 and name "Hoi", differing only in protocol, host and extras.
     */
    private static Device createLGDevice(String ipAddress) {
        return new Device(
                1,
                "Hoi",
                ipAddress,
                "lg",
                new LinkedHashMap<>()
        );
    }

    private static Device createSonyDevice(String ipAddress) {
        return new Device(
                1,
                "Hoi",
                ipAddress,
                "bravia",
                new LinkedHashMap<>()
        );
    }

    private static Device createPhilipsDevice(String ipAddress) {
        return new Device(
                1,
                "Hoi",
                ipAddress,
                "philips",
                new LinkedHashMap<String, String>() {
                    {
                        // The double-brace block is an anonymous LinkedHashMap subclass whose
                        // initializer adds this one Philips extra.
                        put("byteArrayBufferSize", "1024");
                    }
                }
        );
    }

    private static Device createSamsungDevice(String ipAddress) {
        return new Device(
                1,
                "Hoi",
                ipAddress,
                "samsung",
                new LinkedHashMap<>()
        );
    }
}
