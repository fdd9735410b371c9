package com.galverex.mobile;

/**
 * Genere par Android Gradle Plugin a partir des proprietes Gradle du variant
 * selectionne.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galverex.monitor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.0.0";
  /** The system property galverex.api.base.url, when set, replaces the configured URL and its candidates. */
  public static final String API_BASE_URL = System.getProperty("galverex.api.base.url", "https://api-host.example/api/v1/");
  public static final String[] API_BASE_URL_CANDIDATES = {
    System.getProperty("galverex.api.base.url", "https://api-host.example/api/v1/")
  };
}
