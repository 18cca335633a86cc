package se.norberio.exoplayershoutcast;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131558427;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131492864;
    }
}
