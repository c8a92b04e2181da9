package com.zallenex.proactivity;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7f070085;
        public static int logo = 0x7f070086;
        public static int one_click_btn_bg = 0x7f070094;
        public static int splash = 0x7f070097;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f110001;
        public static int network_security_config = 0x7f110005;

        private xml() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a5;
        public static int NormalTheme = 0x7f0f00a6;

        private style() {}
    }
}
