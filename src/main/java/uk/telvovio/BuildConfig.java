package uk.telvovio;

/** Compile-time build constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 21;
    public static final boolean DEBUG = false;
    public static final boolean DEV_TOOLS = false;
}
