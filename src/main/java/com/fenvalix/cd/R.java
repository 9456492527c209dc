package com.fenvalix.cd;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int box=0x7f020001;
        public static final int bs_bg=0x7f020002;
        public static final int bs_bg_left=0x7f020003;
        public static final int bs_bg_right=0x7f020004;
        public static final int bs_btn_sound_nor=0x7f020005;
        public static final int bs_btn_sound_tch=0x7f020006;
        public static final int btn_chk_sound=0x7f020007;
        public static final int btn_power=0x7f020008;
        public static final int car=0x7f020009;
        public static final int car_blue=0x7f02000a;
        public static final int car_red=0x7f02000b;
        public static final int compass=0x7f02000c;
        public static final int compass_niddel=0x7f02000d;
        public static final int focus=0x7f02000e;
        public static final int ic_launcher=0x7f02000f;
        public static final int intro_img=0x7f020010;
        public static final int km=0x7f020011;
        public static final int km_needle=0x7f020012;
        public static final int power_nor=0x7f020013;
        public static final int power_sel=0x7f020014;
    }
    public static final class id {
        public static final int btn_finish=0x7f060005;
        public static final int btn_sound_off=0x7f060004;
        public static final int gowebsite=0x7f060000;
        public static final int preview=0x7f060001;
        public static final int project_view=0x7f060002;
        public static final int text_speed=0x7f060003;
    }
    public static final class layout {
        public static final int intro=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class raw {
        public static final int alarm=0x7f040000;
        public static final int noti1=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int running_noti=0x7f050001;
    }
}
