package com.google.android.exoplayer2;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int exo_ic_settings = 2131230960;

        private drawable() {
        }
    }
}
