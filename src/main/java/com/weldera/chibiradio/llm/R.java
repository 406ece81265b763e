package com.weldera.chibiradio.llm;

public final class R {
    private R() {}

    public static final class string {
        public static int llm_dl_channel = 0x7f0a002b;
        public static int llm_dl_title = 0x7f0a002c;

        private string() {}
    }
}
