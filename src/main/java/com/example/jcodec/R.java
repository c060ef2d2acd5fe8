package com.example.jcodec;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200c0;
    }
    public static final class string {
        public static final int app_name=0x7f070068;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b000d;
        public static final int AppTheme=0x7f0b0043;
    }
}
