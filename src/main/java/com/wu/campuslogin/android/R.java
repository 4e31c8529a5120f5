package com.wu.campuslogin.android;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CampusLoginAndroid = 0x7f0e010d;

        private style() {
        }
    }
}
