package com.brivitor.sfb;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_banner = 0x7f060059;

        private drawable() {}
    }

    public static final class mipmap {
        public static int app_icon = 0x7f0b0000;
        public static int app_icon_round = 0x7f0b0001;
        public static int ic_launcher_background = 0x7f0b0002;
        public static int ic_launcher_foreground = 0x7f0b0003;

        private mipmap() {}
    }

    public static final class string {
        // Access through context.getString()
        public static int app_name = 0x7f0d0026;

        private string() {}
    }
}
