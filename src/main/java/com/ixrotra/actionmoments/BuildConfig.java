package com.ixrotra.actionmoments;

/**
 * Automatic generated BuildConfig class
 * Please don't modify
 */
public final class BuildConfig {
    public static final boolean DEBUG = java.lang.Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ixrotra.actionmoments.cn";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "cn";
    public static final String VERSION_NAME = "2.0.0";
    public static final int VERSION_CODE = 24;
    public static final String FLAVOR_VERSION_MARK = "CN";
    public static final String ANALYZE_ACTION = "com.ixrotra.actionmoments.cn.action.ANALYZE";
    public static final String CN_APPLICATION_ID = "com.ixrotra.actionmoments.cn";
    public static final String GLOBAL_APPLICATION_ID = "com.ixrotra.actionmoments";
    public static final boolean ENABLE_LANGUAGE_TOGGLE = false;
    public static final String DEFAULT_APP_LANGUAGE_TAG = "zh-CN";
    public static final boolean ENABLE_PLAY_BILLING = false;
    public static final boolean ENABLE_EXPERIENCE_PLAN = true;
    public static final String PREMIUM_UNLOCK_PRODUCT_ID = "pro_unlock";
    public static final String DIAGNOSTICS_INGEST_URL = "https://ingest.example/api/incidents";
    public static final boolean ENABLE_DIAGNOSTICS_ENTRY = true;
}
