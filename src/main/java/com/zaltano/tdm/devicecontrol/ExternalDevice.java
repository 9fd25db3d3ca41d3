/*
 * Pairs a display's brand with the IP address used to reach it on the network.
 */
package com.zaltano.tdm.devicecontrol;

public class ExternalDevice {
    public DeviceBrand deviceBrand;
    public String ipAddress;

    public ExternalDevice(DeviceBrand deviceBrand, String ipAddress) {
        this.deviceBrand = deviceBrand;
        this.ipAddress = ipAddress;
    }
}
