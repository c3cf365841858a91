package com.brivitor.resources;

public final class R {
    private R() {}

    public static final class raw {
        public static int gtm_default_container = 0x7f0c0003;
        public static int notification_sound = 0x7f0c0004;

        private raw() {}
    }

    public static final class string {
        // Access through context.getString()
        public static int CREATE_ACHIEVEMENTS_1 = 0x7f0d0000;
        public static int CREATE_ACHIEVEMENTS_2 = 0x7f0d0001;
        public static int CREATE_LEADERBOARDS = 0x7f0d0002;
        public static int admob_app_id = 0x7f0d0023;
        public static int app_misconfigured = 0x7f0d0025;
        public static int appsflyer_key = 0x7f0d0027;
        public static int exit_game_question = 0x7f0d0042;
        public static int facebook_app_id = 0x7f0d0043;
        public static int gcm_app_id = 0x7f0d0049;
        public static int license_failed = 0x7f0d004f;
        public static int no = 0x7f0d0053;
        public static int sign_in_failed = 0x7f0d0069;
        public static int unknown_error = 0x7f0d006b;
        public static int yes = 0x7f0d006d;

        private string() {}
    }

    public static final class xml {
        public static int file_providers_paths = 0x7f100001;

        private xml() {}
    }
}
