package ru.pelvovia.app.client;

import java.util.Set;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.pelvovia.app.client.c_4022";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ukKitCyan";
  public static final int VERSION_CODE = 216;
  public static final String VERSION_NAME = "2.16";
  public static final String COMPANY_TRANSLATE = "ООО Ромашка";
  public static final Set<Long> COMPANY_IDS = Set.of(4022L);
  public static final String HOST_MARKETPLACE_SERVICE = "https://gateway.portal.example/marketplace-service/";
  public static final String HOST_STORAGE_SERVICE = "https://gateway.portal.example/storage-service/";
  public static final String HOST_PELVOVIA_SERVICE = "https://kv.portal.example/";
  public static final String HOST_SAFETY = "https://safety.portal.example/";
  public static final String HOST_RTMP = "https://rtmp.portal.example/";
  public static final String HOST_TICKETS = "https://tickets.portal.example/";
  public static final String HOST_APPEALS = "https://appeals.portal.example/";
  public static final String GALLERY_ID = "GALLERY_ID_PLACEHOLDER";
  public static final String FLAVOR_brand = "ukKit";
  public static final String FLAVOR_theme = "cyan";
}
