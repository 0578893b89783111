package com.evbevio.scanbridge;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0c001c; // mirrors @string/app_name
        private string() {}
    }

    public static final class xml {
        public static int scan_file_paths = 0x7f0f0000; // mirrors @xml/scan_file_paths
        private xml() {}
    }
}
