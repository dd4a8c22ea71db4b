package no.ixvora.chatsdk.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "no.ixvora.chatsdk.chat";
  public static final String BUILD_TYPE = "release";
  public static final String WHERE_AM_I = "cloud";
  public static final String SDK_MODE = "client";
  public static final String VERSION_NAME = "1.0.132-beta";
  public static final String ENVIRONMENT = "prod";
  public static final String OTLP_BEARER_TOKEN_PRODUCTION = "YOUR_OTLP_BEARER_TOKEN_PRODUCTION";
  public static final String OTLP_BEARER_TOKEN_DEVELOPMENT = "YOUR_OTLP_BEARER_TOKEN_DEVELOPMENT";
  public static final String OTLP_BEARER_TOKEN_CUSTOM = "YOUR_OTLP_BEARER_TOKEN_CUSTOM";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final String SENTRY_PROGUARD_UUID = "YOUR_SENTRY_PROGUARD_UUID";
}
