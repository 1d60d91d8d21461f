package space.telritor.horizon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "space.telritor.horizon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String GATEWAY_URL = "https://api.horizon.example";
  public static final String PLATFORM_URL = "https://platform.horizon.example";
}
