package com.prirora.app;

public final class R {
    private R() {}

    /**
     * Drawable resources for the app.
     */
    public static final class drawable {
        private drawable() {}

        public static int splash = 2131230919;
        public static int splash_icon = 2131230920;

        public static int ic_launcher_background = 2131230885;
        public static int ic_launcher_foreground = 2131230886;

        /** Status-bar glyph for notifications. */
        public static int ic_notification = 2131230887;

        /** Avatar for conversation notifications without a sender name. */
        public static int ic_conversation_avatar = 2131230884;
    }

    /**
     * Color resources.
     */
    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099701;
        public static int colorPrimaryDark = 2131099702;
        public static int colorAccent = 2131099700;
        public static int splashBackground = 2131099768;
        public static int ic_launcher_background = 2131099738;

        /** Accent tint for notifications. */
        public static int divineBlue = 2131099731;
    }

    /**
     * Layout resources.
     */
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    /**
     * Mipmap resources.
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_adaptive_fore = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    /**
     * Raw resources.
     */
    public static final class raw {
        private raw() {}

        /** Sound of the task alarm channel. */
        public static int task_alarm = 2131623936;
    }

    /**
     * String resources.
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131689505;
        public static int custom_url_scheme = 2131689561;
        public static int default_web_client_id = 2131689566;
        public static int gcm_defaultSenderId = 2131689579;
        public static int google_api_key = 2131689583;
        public static int google_app_id = 2131689584;
        public static int google_crash_reporting_api_key = 2131689585;
        public static int google_storage_bucket = 2131689586;
        public static int package_name = 2131689656;
        public static int project_id = 2131689659;
        public static int title_activity_main = 2131689679;
    }

    /**
     * Style resources.
     */
    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }

    /**
     * XML resources.
     */
    public static final class xml {
        private xml() {}

        public static int config = 2131886082;
        public static int file_paths = 2131886084;
        public static int data_extraction_rules = 2131886083;
    }
}
