package org.calbeto.svprogresshud;

public final class R {
    public static final class id {
        public static final int progressBar1;
        public static final int waitloadingtextview;

        static {
            progressBar1 = 2131034166;
            waitloadingtextview = 2131034167;
        }
    }
    public static final class layout {
        public static final int svprogresshud;

        static {
            svprogresshud = 2130903121;
        }
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837624;
        public static final int svprogresshud_bg = 2130837834;
    }
    
    public static final class string {
        public static final int app_name = 2131427328;
    }
    
    public static final class style {
        public static final int AppTheme = 2131361797;
    }
}
