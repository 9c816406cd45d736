package net.zalnevel.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130968582;
        public static int zalnevel_logo = 2130968596;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296259;
        private string() {}
    }

    public static final class style {
        public static int Theme_ZalneVel = 2131361801;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131492864;
        private xml() {}
    }
}
