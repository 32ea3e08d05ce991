package my.github.MrxSiN.threadshideads;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.mrxsin.threadshideads";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean HOT_PATH_STATS = false;
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "2.2.0";
}
