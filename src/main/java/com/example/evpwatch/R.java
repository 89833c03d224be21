package com.example.evpwatch;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int case_logo1 = 0x7f040001;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f020002;
        public static int white = 0x7f02000f;
        public static int dark_surface = 0x7f020007;
        public static int dark_primary = 0x7f020006;
        public static int evplay_orange = 0x7f020008;
        public static int light_gray = 0x7f020009;
        public static int medium_gray = 0x7f02000a;
        public static int dark_gray = 0x7f020005;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0001;
        public static int backup_rules = 0x7f0c0000;
    }

    public static final class style {
        private style() {}

        public static int Theme_EVPWatch = 0x7f0a000a;
    }
}
