package com.evtanex.uberprofit;

public final class BuildConfig {
    public static final boolean SAFE_TEST_BUILD = true;
    public static final String SAFE_BUILD_LABEL = "SmartDrive Lite v1.13.3 UI Clean Permissions Auto Check";
    public static final long TEST_EXPIRES_AT_MILLIS = 1782821541565L;
    public static final String EXPECTED_CERT_SHA256 = "861f71a1e545cf4b4e74e87797a8b10afa6b446e0822649fd61477381fb0957e";
    public static final String APPLICATION_ID = "com.evtanex.uberprofit";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "Lite-v1.13.3-ui-clean-permissions-auto-check";
    public static final int VERSION_CODE = 1033;
    public static final boolean DEBUG = false;
}
