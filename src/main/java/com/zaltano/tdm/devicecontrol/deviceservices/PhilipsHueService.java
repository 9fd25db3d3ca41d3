/*
 * Stores an IP address and a user name given to the constructor; nothing in this class reads them
 * again.
 */
package com.zaltano.tdm.devicecontrol.deviceservices;

public class PhilipsHueService {
    private String ipAddress;
    private String hueUsername;

    public PhilipsHueService(String ipAddress, String hueUsername) {
        this.ipAddress = ipAddress;
        this.hueUsername = hueUsername;
    }
}
