package com.weldera.chibiradio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.weldera.chibiradio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "site";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.2.9";
    public static final boolean SELF_UPDATE = true;
}
