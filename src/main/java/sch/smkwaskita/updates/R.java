package sch.smkwaskita.updates;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int event_ornament_christmas = 0x7f080070;
        public static int event_ornament_custom = 0x7f080071;
        public static int event_ornament_independence = 0x7f080072;
        public static int event_ornament_newyear = 0x7f080073;
        public static int event_ornament_ramadan = 0x7f080074;
        public static int event_ornament_teachers = 0x7f080075;
        public static int ic_school_notification = 0x7f080084;
    }
    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f120002;
    }
}
