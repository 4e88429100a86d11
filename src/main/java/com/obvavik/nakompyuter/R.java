package com.obvavik.nakompyuter;

public final class R {

    public static final class string {
        public static final int imya = 0x7f030000;
        public static final int podelitsya = 0x7f030001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
    }

    public static final class style {
        public static final int Tema = 0x7f040001;

        public static final int Prozrachnaya = 0x7f040000;
    }

    public static final class color {
        public static final int fon = 0x7f010000;
        public static final int fon_znachka = 0x7f010001;
    }
}
