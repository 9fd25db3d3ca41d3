/*
 * Lists the AV inputs a device can switch to and converts each one to and from the lowercase text
 * form used for it, such as "hdmi_1". toString holds the only name table, and fromString searches
 * it, so a constant is parseable only when toString gives it a text.
 */
package com.zaltano.tdm.devicecontrol;

/**
 * AV-input connections that a device has
 */
public enum AVInput {
    HDMI_1,
    HDMI_2,
    HDMI_3,
    HDMI_4,
    AV_1,
    AV_2,
    PC_DVI,
    PC_DSUB,
    DVI_OPS,
    OPS,
    MAGIC_IWBS,
    NO_INPUT,
    MAGIC_INPUT,
    VIDEO,
    SVIDEO,
    DISPLAY_PORT_1,
    DISPLAY_PORT_2,
    CARD_OPS,
    USB_1,
    USB_2,
    CARD_DVI_D,
    DVI_D,
    BROWSER,
    DMS,
    INTERNAL_STORAGE,
    MEDIA_PLAYER,
    PDF_PLAYER,
    SMARTCMS,
    SUPERSIGN_WEBOS_PLAYER,
    MULTISCREEN,
    CUSTOM;

    /**
     * Scans every constant and returns the first whose toString equals the input, so matching is
     * exact and case-sensitive ("HDMI_1" fails, "hdmi_1" works). A null input throws
     * NullPointerException from equals, and an unmatched one throws IllegalStateException with no
     * message.
     */
    public static AVInput fromString(String input) {
        for (AVInput avInput : AVInput.values()) {
            if (input.equals(avInput.toString())) {
                return avInput;
            }
        }
        throw new IllegalStateException();
    }

    @Override
    public String toString() {
        // Seven constants have no case here (DVI_OPS, OPS, MAGIC_IWBS, NO_INPUT, MAGIC_INPUT,
        // SUPERSIGN_WEBOS_PLAYER, MULTISCREEN), so they fall to the default, print as "null" in
        // string concatenation, and can never be returned by fromString.
        switch (this) {
            case HDMI_1:
                return "hdmi_1";
            case HDMI_2:
                return "hdmi_2";
            case HDMI_3:
                return "hdmi_3";
            case HDMI_4:
                return "hdmi_4";
            case AV_1:
                return "av_1";
            case AV_2:
                return "av_2";
            case PC_DVI:
                return "pc_dvi";
            case PC_DSUB:
                return "pc_dsub";
            case CUSTOM:
                return "custom";
            case VIDEO:
                return "video";
            case SVIDEO:
                return "svideo";
            case DISPLAY_PORT_1:
                // The text drops the underscore that the constant name has after DISPLAY, so
                // fromString needs "displayport_1", not "display_port_1".
                return "displayport_1";
            case DISPLAY_PORT_2:
                return "displayport_2";
            case CARD_OPS:
                return "card_ops";
            case USB_1:
                return "usb_1";
            case USB_2:
                return "usb_2";
            case CARD_DVI_D:
                return "card_dvi_d";
            case DVI_D:
                return "dvi_d";
            case BROWSER:
                return "browser";
            case DMS:
                return "dms";
            case INTERNAL_STORAGE:
                return "internal_storage";
            case MEDIA_PLAYER:
                return "media_player";
            case PDF_PLAYER:
                return "pdf_player";
            case SMARTCMS:
                return "smartcms";
            default:
                return null;
        }
    }
}
