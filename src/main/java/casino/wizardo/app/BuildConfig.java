package casino.wizardo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "casino.wizardo.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String CIO_CDP_API_KEY = "YOUR_CIO_CDP_API_KEY";
  public static final String APP_LINK_HOST = "links.example";

  public static final String UPDATE_URL = "https://links.example/app/version.json";
}
