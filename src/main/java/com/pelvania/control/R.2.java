package com.pelvania.control;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034229;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165318;
        public static int ic_launcher_foreground = 2131165319;
        public static int splash = 2131165376;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        public static int mcctv = 2131492867;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689502;
        public static int kakao_native_app_key = 2131689555;
        public static int title_activity_main = 2131689650;
        public static int package_name = 2131689640;
        public static int custom_url_scheme = 2131689538;
        public static int default_web_client_id = 2131689539;
        public static int gcm_defaultSenderId = 2131689547;
        public static int google_api_key = 2131689548;
        public static int google_app_id = 2131689549;
        public static int google_crash_reporting_api_key = 2131689550;
        public static int google_storage_bucket = 2131689551;
        public static int project_id = 2131689646;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131755016;
        public static int AppTheme_NoActionBar = 2131755017;
        public static int AppTheme_NoActionBarLaunch = 2131755018;
    }

    public static final class xml {
        private xml() {
        }
        public static int network_security_config = 2131886083;
        public static int file_paths = 2131886081;
        public static int config = 2131886080;
    }

    public static final class raw {
        private raw() {
        }
        public static int utic_intermediate_ca = 2131623937;
    }
}
