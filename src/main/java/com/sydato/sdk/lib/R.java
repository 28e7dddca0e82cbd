package com.sydato.sdk.lib;

public final class R {
    public static final class string {
        public static final int app_name=0x7f08021c;
        public static final int hello_world=0x7f08022f;
        public static final int menu_settings=0x7f080232;
        public static final int title_activity_main=0x7f080240;
    }

    public static final class menu {
        public static final int activity_main=0x7f110000;
        public static final int sample_cardio_activity=0x7f110008;
    }

    public static final class layout {
        public static final int activity_main_sample=0x7f03001f;
    }

    public static final class id {
        public static final int relativeLayout1=0x7f1000d8;
        public static final int frameLayoutBGPreview=0x7f1000d9;
        public static final int frameLayoutContent=0x7f1000da;
        public static final int contentLayout=0x7f1000db;
        
        public static final int menu_settings=0x7f1002e9;
        public static final int pink=0x7f1000dc;
    }

    public static final class drawable {
        public static final int ic_action_search=0x7f02009e;
        public static final int ic_launcher_unused=0x7f0200af;
    }
    
    public static final class style {
        public static final int AppTheme=0x7f0c000f;
    }
}
