package com.valravo.resot;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int launcher_tagline = 0x7f020040;
        public static int launcher_demo = 0x7f020016;
        public static int launcher_retail = 0x7f020036;
        public static int launcher_badge = 0x7f020014;
        public static int launcher_installed_games = 0x7f020021;
        public static int launcher_game_language = 0x7f02001b;
        public static int launcher_gpu_driver = 0x7f02001d;
        public static int launcher_logs_tip = 0x7f020027;
        public static int launcher_github = 0x7f02001c;
        public static int update_close = 0x7f020046;
        public static int language_english = 0x7f02000d;
        public static int language_italian = 0x7f020010;
        public static int language_german = 0x7f02000f;
        public static int language_spanish = 0x7f020011;
        public static int language_french = 0x7f02000e;
        public static int launcher_replace = 0x7f020035;
        public static int launcher_keep = 0x7f020023;
        public static int launcher_not_enough_storage = 0x7f02002f;
        public static int launcher_install_iso = 0x7f020020;
        public static int launcher_stop_installing = 0x7f02003f;
        public static int launcher_installing = 0x7f020022;
        public static int launcher_progress_mb = 0x7f020033;
        public static int launcher_reading_disc = 0x7f020034;
        public static int launcher_not_installed = 0x7f020030;
        public static int launcher_already_installed = 0x7f020012;
        public static int launcher_no_game_files = 0x7f02002c;
        public static int launcher_bad_xbe = 0x7f020013;
        public static int launcher_unsupported_disc = 0x7f020042;
        public static int launcher_no_file_picker = 0x7f02002b;
        public static int launcher_install_cancelled = 0x7f02001e;
        public static int launcher_install_failed = 0x7f02001f;
        public static int launcher_move_failed = 0x7f020029;
        public static int launcher_demo_exact = 0x7f020017;
        public static int launcher_demo_revision = 0x7f020019;
        public static int launcher_demo_files = 0x7f020018;
        public static int launcher_retail_eu = 0x7f020037;
        public static int launcher_retail_exact = 0x7f020038;
        public static int launcher_retail_revision = 0x7f02003a;
        public static int launcher_retail_files = 0x7f020039;
        public static int launcher_non_game_xbe_note = 0x7f02002e;
        public static int launcher_missing_xbe_note = 0x7f020028;
        public static int launcher_unsupported_xbe_note = 0x7f020043;
        public static int launcher_unidentified_game_note = 0x7f020041;
        public static int launcher_extractor_failed = 0x7f02001a;
        public static int launcher_start_game = 0x7f02003e;
        public static int launcher_start_demo = 0x7f02003d;
        public static int launcher_prepare_logs = 0x7f020032;
        public static int launcher_logs_failed = 0x7f020026;
        public static int launcher_no_share_app = 0x7f02002d;
        public static int launcher_share_logs = 0x7f02003b;
        public static int launcher_share_title = 0x7f02003c;
        public static int update_title = 0x7f020048;
        public static int update_message = 0x7f020047;
        public static int update_button = 0x7f020045;
        public static int launcher_language_save_failed = 0x7f020024;
        public static int launcher_language_saved = 0x7f020025;
        public static int launcher_ok = 0x7f020031;
        public static int launcher_cancel = 0x7f020015;
        public static int launcher_yes = 0x7f020044;
        public static int launcher_no = 0x7f02002a;
        public static int gpu_title = 0x7f02000a;
        public static int gpu_system = 0x7f020009;
        public static int gpu_use_installed = 0x7f02000b;
        public static int gpu_use_system = 0x7f02000c;
        public static int gpu_install_zip = 0x7f020006;
        public static int gpu_install_driver_zip = 0x7f020005;
        public static int gpu_no_custom = 0x7f020007;
        public static int gpu_no_picker = 0x7f020008;
        public static int gpu_importing = 0x7f020004;
        public static int gpu_imported = 0x7f020003;
        public static int gpu_import_failed = 0x7f020002;
        public static int gpu_close = 0x7f020001;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;

        private mipmap() {}
    }
}
