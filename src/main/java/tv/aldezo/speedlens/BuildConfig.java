package tv.aldezo.speedlens;

/**
 * Compile-time flags injected by the Android Gradle Plugin. Auto-generated; do not edit.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.aldezo.speedlens";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0-beta1";
}
