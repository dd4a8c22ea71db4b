package no.ixvora.chatsdk.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "no.ixvora.chatsdk.chat";
  public static final String BUILD_TYPE = "release";
  public static final String ENVIRONMENT = "prod";
  public static final String OTLP_BEARER_TOKEN_CUSTOM = "YOUR_OTLP_BEARER_TOKEN_CUSTOM";
  public static final String OTLP_BEARER_TOKEN_DEVELOPMENT = "YOUR_OTLP_BEARER_TOKEN_DEVELOPMENT";
  public static final String OTLP_BEARER_TOKEN_PRODUCTION = "YOUR_OTLP_BEARER_TOKEN_PRODUCTION";
  public static final String SDK_MODE = "client";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final String SENTRY_PROGUARD_UUID = "3cd7d9a5-e5ff-3db4-98d2-1783e296b221";
  public static final String VERSION_NAME = "2.0.1";
  public static final String WHERE_AM_I = "cloud";
}
