package chat.rocket.reactnative;

public final class R {
    private R() {
    }

    public static final class color {
        public static int banner_string = 2131099686;
        public static int button_background = 2131099706;
        public static int button_border = 2131099707;
        public static int button_green = 2131099708;
        public static int button_red = 2131099711;
        public static int notification_text = 2131100527;
        public static int splashBackground = 2131100574;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_static_images_logo = 2131230839;
        public static int bg_button_white = 2131230843;
        public static int bootsplash_logo = 2131230844;
        public static int ic_decline = 2131230972;
        public static int ic_launcher_background = 2131230977;
        public static int ic_launcher_foreground = 2131230978;
        public static int ic_notification = 2131230986;
        public static int ic_receiver = 2131230987;
        public static int ic_speaker = 2131230990;
        public static int message_empty_black = 2131231013;
        public static int message_empty_dark = 2131231014;
        public static int message_empty_light = 2131231015;
        public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131231054;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231055;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231056;
        public static int node_modules_reactnavigation_elements_src_assets_clearicon = 2131231057;
        public static int node_modules_reactnavigation_elements_src_assets_closeicon = 2131231058;
        public static int node_modules_reactnavigation_elements_src_assets_searchicon = 2131231059;
        public static int rn_edit_text_material = 2131231077;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_receiver = 2131361903;
        public static int btn_reject = 2131361904;
        public static int btn_speaker = 2131361905;
        public static int call_status = 2131361909;
        public static int caller_name = 2131361910;

        private id() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427397;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_incoming_call = 2131558519;
        public static int notification_incoming_call_expanded = 2131558520;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int app_containers_ringer_dialtone = 2131886080;
        public static int app_containers_ringer_ringtone = 2131886081;
        public static int ringtone = 2131886084;
        public static int ringtone30 = 2131886085;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int btn_decline = 2131951655;
        public static int btn_receiver = 2131951656;
        public static int btn_speaker = 2131951657;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951695;
        public static int gcm_defaultSenderId = 2131951801;
        public static int google_api_key = 2131951805;
        public static int google_app_id = 2131951806;
        public static int google_crash_reporting_api_key = 2131951807;
        public static int google_storage_bucket = 2131951808;
        public static int notification_action_label = 2131951919;
        public static int notification_channel_meetapp = 2131951920;
        public static int notification_channel_message = 2131951921;
        public static int notification_channel_service = 2131951922;
        public static int notification_message = 2131951923;
        public static int notification_title = 2131951924;
        public static int notification_title_reconnect = 2131951925;
        public static int project_id = 2131951932;
        public static int rn_config_reader_custom_package = 2131951934;
        public static int share_extension_name = 2131951942;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int BootTheme = 2132017444;
        public static int Theme_FullScreenDialog = 2132017771;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132148229;

        private xml() {
        }
    }
}
