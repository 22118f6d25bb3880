/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.MonriApiOptions: the merchant's
 * authenticity token and whether the test (development) environment is meant.
 */
package com.monri.android.model;

public final class MonriApiOptions {
   private final String authenticityToken;
   private final boolean developmentMode;

   private MonriApiOptions(String authenticityToken, boolean developmentMode) {
      this.authenticityToken = authenticityToken;
      this.developmentMode = developmentMode;
   }

   public static MonriApiOptions create(String authenticityToken, boolean developmentMode) {
      return new MonriApiOptions(authenticityToken, developmentMode);
   }

   public String getAuthenticityToken() {
      return authenticityToken;
   }

   public boolean isDevelopmentMode() {
      return developmentMode;
   }
}
