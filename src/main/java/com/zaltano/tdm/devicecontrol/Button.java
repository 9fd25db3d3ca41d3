/*
 * Names the remote-control buttons a device can be sent and parses each from its lowercase text
 * form.
 */
package com.zaltano.tdm.devicecontrol;

public enum Button {
    HOME, BACK, UP, DOWN, RIGHT, LEFT, CONFIRM, CHANNEL_UP, CHANNEL_DOWN,
    MUTE, YELLOW, BLUE, RED, GREEN, VOLUME_UP, VOLUME_DOWN;

    /**
     * Matches the exact lowercase text; a null input throws NullPointerException from the string
     * switch.
     */
    public static Button fromString(String input) {
        switch (input) {
            case "home":
                return HOME;
            case "back":
                return BACK;
            case "up":
                return UP;
            case "down":
                return DOWN;
            case "right":
                return RIGHT;
            case "left":
                return LEFT;
            case "confirm":
                return CONFIRM;
            case "channel_up":
                return CHANNEL_UP;
            case "channel_down":
                return CHANNEL_DOWN;
            case "mute":
            // Two texts both map to MUTE, so parsing is not one-to-one and there is no reverse
            // mapping here.
            case "channel_mute":
                return MUTE;
            case "yellow":
                return YELLOW;
            case "blue":
                return BLUE;
            case "red":
                return RED;
            case "green":
                return GREEN;
            case "volume_up":
                return VOLUME_UP;
            case "volume_down":
                return VOLUME_DOWN;

            default:
                // Any other text, including a differently cased one, fails with the offending
                // value in the message.
                throw new IllegalStateException("Unexpected value: " + input);
        }
    }
}
