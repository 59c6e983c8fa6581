package com.renrelix.zuno_voice;

public final class R {
    private R() {}

    public static final class string {
        public static int zuno_voice_hint = 2131689663;
        public static int zuno_voice_label = 2131689664;

        private string() {}
    }

    public static final class xml {
        public static int zuno_searchable = 2131886084;

        private xml() {}
    }
}
