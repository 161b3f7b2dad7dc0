package com.vallato.xxrwb;

public final class R {
    public static final class drawable {
        public static int ic_elephant = 0x7f040000;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int device_shortcut = 0x7f080001;
        private string() {}
    }

    public static final class xml {
        public static int duomi_file_paths = 0x7f0b0000;
        public static int shortcuts = 0x7f0b0001;
        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        private style() {}
    }
    private R() {}
}
