package sch.smkwaskita.cbt;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int event_launcher_background = 0x7f060041;
    }
    public static final class drawable {
        private drawable() {}
        public static int event_foreground_christmas = 0x7f08006a;
        public static int event_foreground_custom = 0x7f08006b;
        public static int event_foreground_independence = 0x7f08006c;
        public static int event_foreground_newyear = 0x7f08006d;
        public static int event_foreground_ramadan = 0x7f08006e;
        public static int event_foreground_teachers = 0x7f08006f;
        public static int ic_launcher_foreground = 0x7f080080;
        public static int school_logo = 0x7f080092;
        public static int waskita_logo = 0x7f080093;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_event_christmas = 0x7f0d0000;
        public static int ic_event_custom = 0x7f0d0001;
        public static int ic_event_independence = 0x7f0d0002;
        public static int ic_event_newyear = 0x7f0d0003;
        public static int ic_event_ramadan = 0x7f0d0004;
        public static int ic_event_teachers = 0x7f0d0005;
        public static int ic_launcher = 0x7f0d0006;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0020;
        public static int cbt_asset_statements = 0x7f0f0028;
        public static int exam_protection_cover = 0x7f0f0043;
        public static int gcm_defaultSenderId = 0x7f0f004f;
        public static int google_api_key = 0x7f0f0053;
        public static int google_app_id = 0x7f0f0054;
        public static int google_crash_reporting_api_key = 0x7f0f0055;
        public static int google_storage_bucket = 0x7f0f0056;
        public static int project_id = 0x7f0f009d;
    }
    public static final class style {
        private style() {}
        public static int Theme_Waskita = 0x7f100111;
    }
}
