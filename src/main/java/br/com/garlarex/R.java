package br.com.garlarex;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class drawable {
        public static final int ic_launcher_fg = 0x7f020000;
        public static final int ic_launcher_mono = 0x7f020001;
        public static final int ic_stat = 0x7f020002;
        public static final int widget_bg = 0x7f020003;
        public static final int widget_pet_bg = 0x7f020004;
        public static final int widget_xp = 0x7f020005;
    }
    public static final class color {
        public static final int ic_bg = 0x7f060000;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int widget_desc = 0x7f070001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f080000;
    }
    public static final class xml {
        public static final int sem_backup = 0x7f050000;
        public static final int widget_despertar_info = 0x7f050001;
    }
    public static final class layout {
        public static final int widget_despertar = 0x7f040000;
    }
    public static final class id {
        public static final int w_root = 0x7f090000;
        public static final int w_title = 0x7f090001;
        public static final int w_mission = 0x7f090002;
        public static final int w_foot = 0x7f090004;
        public static final int w_xp = 0x7f090003;
        public static final int w_petbox = 0x7f090005;
        public static final int w_pet = 0x7f090006;
        public static final int w_petname = 0x7f090007;
    }
    public static final class attr {}
}
