/*
 * Holds compile-time host, scheme and port constants for the API and the payment gateways, plus a
 * production flag. Being static final primitives and strings, they are inlined into any class that
 * reads them when that class compiles.
 */
package com.torbero.sdk;

/**
 * Environment config for the build.
 */
public class ACBuildConfig {

  public static final String API_HOST = "www.acme-pay.example";
  public static final String API_SCHEME = "https";
  public static final String CORE_PAYMENT_GATEWAY_HOST = "q.acme-pay.example";
  public static final int CORE_PAYMENT_GATEWAY_PORT = 443;
  public static final String CORE_PAYMENT_GATEWAY_SCHEME = "https";
  public static final boolean IS_PROD_ENV = true;
  public static final String PAYMENT_GATEWAY_HOST = "q.acme-pay.example";
  public static final int PAYMENT_GATEWAY_PORT = 80;
}
