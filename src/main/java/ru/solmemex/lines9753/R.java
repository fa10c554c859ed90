package ru.solmemex.lines9753;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle = 2130771968;

        public static final int metaButtonBarStyle = 2130771969;
    }

    public static final class color {
        public static final int black_overlay = 2130837504;

        public static final int colorAccent = 2130837505;

        public static final int colorPrimary = 2130837506;

        public static final int colorPrimaryDark = 2130837507;
    }

    public static final class id {
        public static final int web_view = 2130903040;
    }

    public static final class layout {
        public static final int main_activity = 2130968576;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;

        public static final int ic_launcher_round = 2131034113;
    }

    public static final class string {
        public static final int app_name = 2131099648;
    }

    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };

        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;

        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
    }
}
