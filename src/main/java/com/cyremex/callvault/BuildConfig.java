package com.cyremex.callvault;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyremex.callvault";
    public static final String BUILD_TYPE = "release";
    public static final String CI_BUILD_NUMBER = "Local";
    public static final int VERSION_CODE = 20610;
    public static final String VERSION_NAME = "2.5.1";
    public static final String SCRCPY_VERSION = "4.0";
    public static final String SCRCPY_SERVER_SHA256 = "84924bd564a1eb6089c872c7521f968058977f91f5ff02514a8c74aff3210f3a";
    public static final String SCRCPY_SERVER_ASSET_NAME = "scrcpy-server";
}
