/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult. The stand-in
 * GoogleApiClient always connects, so no result is ever made; the type exists for
 * OnConnectionFailedListener.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
   private ConnectionResult() {}
}
