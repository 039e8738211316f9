package vn.dalnoro.mobile;

public final class BuildConfig {
    /**
     * Indicates if this is a debug build.
     */
    public static final boolean DEBUG = false;
    /**
     * The Application ID.
     */
    public static final String APPLICATION_ID = "vn.dalnoro.mobile";
    /**
     * The Build Type.
     */
    public static final String BUILD_TYPE = "release";
    /**
     * The Build Version Code.
     */
    public static final int VERSION_CODE = 13;
    /**
     * The Build Version Name.
     */
    public static final String VERSION_NAME = "0.1.12";
    /**
     * Whether diagnostics are enabled.
     */
    public static final boolean DIAGNOSTICS = false;
}
