package com.meldavel.zumoblock;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_focus_shield = 0x7f040007;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int blocking_service_description = 0x7f090004;
        public static int blocking_service_label = 0x7f090005;
        public static int overlay_back = 0x7f090058;
        public static int overlay_daily_reset = 0x7f090059;
        public static int overlay_daily_title = 0x7f09005a;
        public static int overlay_encouragement = 0x7f09005b;
        public static int overlay_open = 0x7f09005c;
        public static int overlay_open_failed = 0x7f09005d;
        public static int overlay_time_remaining = 0x7f09005e;
        public static int overlay_title = 0x7f09005f;
        public static int update_button = 0x7f09006d;
        public static int update_check_button = 0x7f09006e;
        public static int update_check_current = 0x7f09006f;
        public static int update_check_manifest_error = 0x7f090070;
        public static int update_check_network_error = 0x7f090071;
        public static int update_checking = 0x7f090072;
        public static int update_description = 0x7f090073;
        public static int update_download_failed = 0x7f090074;
        public static int update_downloading = 0x7f090075;
        public static int update_heading = 0x7f090076;
        public static int update_install_button = 0x7f090077;
        public static int update_install_failed = 0x7f090078;
        public static int update_permission_button = 0x7f090079;
        public static int update_permission_description = 0x7f09007a;
        public static int update_ready = 0x7f09007b;
        public static int update_verification_failed = 0x7f09007c;

        private string() {}
    }

    public static final class style {
        public static int Theme_ZumoBlock = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int focus_accessibility_service = 0x7f0c0002;
        public static int update_file_paths = 0x7f0c0003;

        private xml() {}
    }
}
