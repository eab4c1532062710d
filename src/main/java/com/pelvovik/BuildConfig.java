package com.pelvovik;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.pelvovik";
    @Deprecated public final static String PACKAGE_NAME = APPLICATION_ID;
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 39;
    public final static String VERSION_NAME = "";
}
