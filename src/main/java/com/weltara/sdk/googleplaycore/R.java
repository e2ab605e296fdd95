package com.weltara.sdk.googleplaycore;

public final class R {

    private R() {}
    public static final class style {
        public static final int Theme_PlayCore_Transparent = 2131689835;

        private style() {}
    }
}
