package com.zaltano.tdm.player;

/**
 * Wrapper class for Resources all starting with the R sign in an ordered manner by this structure:
 *
 * import com.<package path>.R
 *      public final static class <type>
 *          public static <datatype> <name>
 *
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int colorPrimaryFocused = 2130903334;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int blue = 2131034146;

        public static int blue_focused = 2131034147;

        public static int btn_primary_tint = 2131034154;

        public static int purple = 2131035061;

        public static int red = 2131035062;

        public static int white = 2131035077;
    }

    public static final class dimen {
        private dimen() {}

        public static int spacing_large = 2131100764;

        public static int spacing_medium = 2131100765;

        public static int spacing_small = 2131100766;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_banner_background = 2131165323;

        public static int ic_banner_foreground = 2131165324;

        public static int ic_launcher_background = 2131165336;

        public static int ic_launcher_foreground = 2131165337;
    }

    public static final class id {
        private id() {}

        public static int buttonBackToSignage = 2131230825;

        public static int buttonExitApp = 2131230826;

        public static int foregroundSwitch = 2131230927;

        public static int foregroundSwitchLabel = 2131230928;

        public static int guideline = 2131230941;

        public static int mainLayout = 2131230979;

        public static int settings = 2131231142;

        public static int settingsTitle = 2131231143;

        public static int webView = 2131231251;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int settings = 2131427441;

        public static int settings_wrapper = 2131427442;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_banner = 2131558400;

        public static int ic_launcher = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int Back = 2131689472;

        public static int Exit = 2131689473;

        public static int Keep_in_foreground = 2131689474;

        public static int MQTT_CREDENTIALS = 2131689475;

        public static int TDM_Settings = 2131689476;

        public static int app_name = 2131689505;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_TDMAndroidPlayer = 2131755135;

        public static int Theme_TDMAndroidPlayer = 2131755857;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int device_admin_receiver = 2131886082;

        public static int network_security_config = 2131886088;
    }
}
