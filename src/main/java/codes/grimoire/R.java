package codes.grimoire;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0b0000;
    }
    public static final class raw {
        private raw() {}
        public static final int notification_ridy_12 = 0x7f0a0000;
        public static final int notification_ridy_21 = 0x7f0a0001;
        public static final int notification_ridy_23 = 0x7f0a0002;
        public static final int notification_ridy_36 = 0x7f0a0003;
        public static final int notification_ridy_48 = 0x7f0a0004;
        public static final int notification_se_000 = 0x7f0a0005;
        public static final int notification_se_064 = 0x7f0a0006;
        public static final int notification_se_098 = 0x7f0a0007;
    }
    public static final class drawable {
        private drawable() {}
        public static final int notification_app_icon = 0x7f05001a;
        public static final int notification_ridy_icon = 0x7f050022;
        public static final int notification_small_icon = 0x7f050023;
    }
}
