package com.bralano.android.chromestylehelppopups;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int float_anim=0x7f040000;
    }
    public static final class drawable {
        public static final int blue_bg=0x7f02001f;
        public static final int down_arrow=0x7f02005c;
        public static final int green_bg=0x7f02005e;
        public static final int up_arrow=0x7f020162;
    }
    public static final class id {
        public static final int arrow_down=0x7f0b0000;
        public static final int arrow_up=0x7f0b0001;
        public static final int text=0x7f0b0004;
    }
    public static final class layout {
        public static final int main=0x7f03003d;
        public static final int popup=0x7f030045;
    }
    public static final class string {
        public static final int app_name=0x7f060020;
        public static final int title_activity_main=0x7f06012d;
    }
    public static final class style {
        public static final int AppTheme=0x7f080001;
        public static final int ChromeStylePopup=0x7f080002;
    }
}
