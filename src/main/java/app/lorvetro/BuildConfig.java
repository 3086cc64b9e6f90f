package app.lorvetro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.lorvetro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directo";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "0.1.113";
  public static final boolean STORE = false;
}
