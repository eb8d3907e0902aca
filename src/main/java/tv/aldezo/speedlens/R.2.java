package tv.aldezo.speedlens;

public final class R {
    private R() {}

    public static final class color {
        public static int speedlens_black = 2130968656;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131099748;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131427356;

        private string() {}
    }

    public static final class style {
        public static int Theme_SpeedLens = 2131493134;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131623936;

        private xml() {}
    }
}
