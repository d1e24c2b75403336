package com.motorola.fastdormancy;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class integer {
        public static final int dormancy_action_timeout=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int carriersetting=0x7f050000;
    }
}
