package com.lorlazo.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.lorlazo.app14239";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "examplecongregation14239";
    public static final int VERSION_CODE = 104;
    public static final String VERSION_NAME = "1.30.2";
    public static final int LOGLEVEL = 0;
    public static final boolean CRASHLYTICS = true;
    public static final String LOGTAG = "shulcloudapp";
    public static final int API_VERSION = 0;
    public static final boolean IN_TESTING = false;
    public static final String SC_FB_ID = "0";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String SC_ID = "14239";
    public static final String SC_BUILD_TARGET = "examplecongregation14239";
    public static final String SC_NAME = "Example Congregation";
    public static final String OS = "Android";
    public static final String SC_NAME_LONG = "Example Congregation";
}
