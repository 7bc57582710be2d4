package com.weldato.fundapter;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher = 0x7f0800d2;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f110037;
    }
}
