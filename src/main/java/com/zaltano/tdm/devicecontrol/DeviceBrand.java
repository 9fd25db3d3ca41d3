/*
 * Lists the display brands an external device can be, addressed by position.
 */
package com.zaltano.tdm.devicecontrol;

public enum DeviceBrand {
    Sony,
    LG,
    Samsung,
    Philips,
    ;

    /**
     * Returns null for a negative or too-large position, e.g. 4 with four brands.
     */
    public static DeviceBrand fromInt(int ordinal) {
        DeviceBrand[] deviceBrands = DeviceBrand.values();
        if (ordinal >= 0 && ordinal < deviceBrands.length) {
            return deviceBrands[ordinal];
        }
        return null;
    }
}
