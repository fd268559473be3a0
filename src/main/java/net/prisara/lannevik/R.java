package net.prisara.lannevik;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int cap_splashscreen_background = 2131034155;
        public static int ic_launcher_background = 2131034222;
    }


    public static final class drawable {

        private drawable() {
        }

        public static int android_robot = 2131165304;
        public static int ic_action_next_item = 2131165343;
        public static int ic_action_previous_item = 2131165344;
        public static int ic_action_remove = 2131165345;
        public static int ic_cap_splashscreen = 2131165354;
        public static int ic_fingerprint_error = 2131165357;
        public static int ic_fingerprint_success = 2131165358;
        public static int ic_fp_40px = 2131165359;
        public static int ic_launcher_background = 2131165361;
        public static int ic_launcher_foreground = 2131165362;
        public static int ic_notification = 2131165370;
    }


    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;
    }


    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }


    public static final class string {

        private string() {
        }

        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820611;
        public static int default_web_client_id = 2131820612;
        public static int firebase_database_url = 2131820625;
        public static int gcm_defaultSenderId = 2131820626;
        public static int google_api_key = 2131820627;
        public static int google_app_id = 2131820628;
        public static int google_crash_reporting_api_key = 2131820629;
        public static int google_storage_bucket = 2131820630;
        public static int package_name = 2131820738;
        public static int project_id = 2131820745;
        public static int title_activity_main = 2131820754;
    }


    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;
        public static int Theme_App_SplashScreen = 2131886651;
    }


    public static final class xml {

        private xml() {
        }

        public static int config = 2132082688;
        public static int document_handler_provider_paths = 2132082689;
        public static int file_paths = 2132082690;
    }

}
