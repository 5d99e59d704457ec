package com.solbeno.chuangkaka;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int splash = 2131099883;
        public static int icon = 2131099844;
        public static int push = 2131099867;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492873;
        public static int ic_launcher_round = 2131492874;
    }

    public static final class raw {
        private raw() {}

        public static int order_alert = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class color {
        private color() {}

        public static int ime_background = 2130968647;
    }

    public static final class style {
        private style() {}

        public static int DCloudActivityTheme = 2131689636;
    }
}
