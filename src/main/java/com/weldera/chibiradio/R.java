package com.weldera.chibiradio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_radio = 0x7f050007;
        public static int ic_stop = 0x7f050008;
        public static int icon_a = 0x7f050009;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }
    public static final class style {
        public static int Theme_ChibiRadio = 0x7f0b000f;

        private style() {}
    }
    public static final class color {
        public static int bg = 0x7f030002;

        private color() {}
    }
    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int stop = 0x7f0a0075;

        private string() {}
    }
    public static final class xml {
        public static int update_paths = 0x7f0d0000;

        private xml() {}
    }
}
