package com.pelvania.control;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050075;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070086;
        public static int ic_launcher_foreground = 0x7f070087;
        public static int splash = 0x7f0700c0;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int mcctv = 0x7f0c0003;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int bucheon_intermediate_ca = 0x7f0e0000;
        public static int its_intermediate_ca = 0x7f0e0002;
        public static int machang_intermediate_ca = 0x7f0e0003;
        public static int mcctv_accident = 0x7f0e0004;
        public static int mcctv_breakdown = 0x7f0e0005;
        public static int mcctv_tone = 0x7f0e0006;
        public static int utic_intermediate_ca = 0x7f0e0007;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f0042;
        public static int default_web_client_id = 0x7f0f0043;
        public static int gcm_defaultSenderId = 0x7f0f004c;
        public static int google_api_key = 0x7f0f004d;
        public static int google_app_id = 0x7f0f004e;
        public static int google_crash_reporting_api_key = 0x7f0f004f;
        public static int google_storage_bucket = 0x7f0f0050;
        public static int kakao_native_app_key = 0x7f0f0054;
        public static int package_name = 0x7f0f00a9;
        public static int project_id = 0x7f0f00af;
        public static int title_activity_main = 0x7f0f00b3;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f100008;
        public static int AppTheme_NoActionBar = 0x7f100009;
        public static int AppTheme_NoActionBarLaunch = 0x7f10000a;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int network_security_config = 0x7f120003;

        private xml() {
        }
    }
}
