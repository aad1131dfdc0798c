package chat.rocket.reactnative;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.ne.liveon.chat";
    public static final String BUILD_TYPE = "release";
    public static final boolean IS_OFFICIAL = true;
    public static final boolean IS_JMS = true;
    public static final String FLAVOR = "jms_official";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "2.0.1";
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
    public static final boolean IS_HERMES_ENABLED = true;
}
