package com.daltavex.tuning;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int white = 2131034857;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
    }

    public static final class id {
        private id() {
        }

        public static int webView = 2131231205;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int start_url = 2131689502;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_HLT = 2131755097;
        public static int Theme_HLT = 2131755560;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}
