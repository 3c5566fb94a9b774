package sch.smkwaskita.cbt.auth;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int mobile_auth_data_extraction = 0x7f120001;
    }
}
