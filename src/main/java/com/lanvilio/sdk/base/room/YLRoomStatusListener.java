package com.lanvilio.sdk.base.room;

/**
 * Told of room sensor readings; register it with RoomStatusListeners.addListener.
 */
public interface YLRoomStatusListener {
    /**
     * @param capability the room capability the reading is for
     * @param value      the reading, or -1 when the sensor sent none
     */
    void onStatusChanged(int capability, float value);
}
