package com.belsalio.mock;

public final class R {

    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0a0000;

        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f05004f;

        public static int tv_banner = 0x7f05005c;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f03000a;
    }

    public static final class layout {
        private layout() {
        }

        public static int native_player_surface = 0x7f09000b;
    }

    public static final class id {
        private id() {
        }

        public static int native_player_view = 0x7f070071;
    }
}
