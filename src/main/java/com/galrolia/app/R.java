package com.galrolia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_crown = 2130837505;
        public static int ic_launcher_fg = 2130837506;
        public static int brand_launch = 2130837504;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_logo = 2130903041;
    }

    public static final class color {
        private color() {}
        public static int bg = 2130771969;
        public static int bar = 2130771968;
        public static int icon_bg = 2130771970;
    }

    public static final class style {
        private style() {}
        public static int JungleBase = 2130968576;
        public static int Splash = 2130968577;
    }
}
