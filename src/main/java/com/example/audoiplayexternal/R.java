package com.example.audoiplayexternal;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034145;
        public static final int white = 2131034713;
        public static final int purple_200 = 2131034690;
        public static final int purple_500 = 2131034691;
        public static final int purple_700 = 2131034692;
        public static final int teal_200 = 2131034706;
        public static final int teal_700 = 2131034707;
        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165287;
        public static final int ic_launcher_foreground = 2131165288;
        private drawable() {}
    }

    public static final class id {
        public static final int btnPause = 2131230818;
        public static final int btnPlay = 2131230819;
        public static final int btnStop = 2131230820;
        public static final int seek_bar = 2131231094;
        public static final int start_time = 2131231130;
        public static final int song_time = 2131231112;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static final int Theme_AudoiPlayExternal = 2131689998;
        private style() {}
    }

    public static final class xml {
        public static final int data_extraction_rules = 2131820545;
        public static final int backup_rules = 2131820544;
        private xml() {}
    }
}
