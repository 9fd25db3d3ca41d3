package com.lanvilio.sdk.base.utils;

public class RoomUtils {
    /**
     * The room capability a sensor reading reports. The device's sensor capability flags and the
     * room capabilities share their values, so the flags are handed on as they are.
     */
    public static int getRoomCapability(int capabilities) {
        return capabilities;
    }
}
