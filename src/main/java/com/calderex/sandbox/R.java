package com.calderex.sandbox;

public final class R {

    public static final class drawable {
        public static final int notification_default = 2130837602;
    }

    public static final class id {
        public static final int empty = 2131361927;
        public static final int icon = 2131361852;
        public static final int text1 = 2131361948;
        public static final int text2 = 2131361803;
    }

    public static final class layout {
        public static final int notification_empty_layout = 2130903078;
        public static final int resolve_list_item = 2130903093;
    }

    public static final class string {
        public static final int app_name = 2131034157;
    }

    public static final class style {
        public static final int SBTheme = 2131165403;
    }
}
