package com.belbezo.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int spinner=0x7f04000b;
    }
    public static final class drawable {
        public static final int progress_hud_bg=0x7f02012d;
        public static final int spinner_0=0x7f020153;
        public static final int spinner_1=0x7f020154;
        public static final int spinner_10=0x7f020155;
        public static final int spinner_11=0x7f020156;
        public static final int spinner_2=0x7f020157;
        public static final int spinner_3=0x7f020158;
        public static final int spinner_4=0x7f020159;
        public static final int spinner_5=0x7f02015a;
        public static final int spinner_6=0x7f02015b;
        public static final int spinner_7=0x7f02015c;
        public static final int spinner_8=0x7f02015d;
        public static final int spinner_9=0x7f02015e;
    }
    public static final class id {
        public static final int message=0x7f0b012b;
        public static final int spinnerImageView=0x7f0b012a;
    }
    public static final class layout {
        public static final int main=0x7f03003d;
        public static final int progress_hud=0x7f030047;
    }
    public static final class string {
        public static final int app_name=0x7f060020;
        public static final int simple_indeterminate=0x7f06012c;
    }
    public static final class style {
        public static final int ProgressHUD=0x7f080007;
    }
}
