package net.ixlerix.android;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020002;
        public static int ic_launcher_foreground = 0x7f020001;
    }
}
