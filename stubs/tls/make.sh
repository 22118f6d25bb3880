#!/bin/sh
# Regenerates the stand-in servers' TLS material (JDK keytool): server.p12, a self-signed key pair
# whose certificate covers the stand-in hosts for 20 years, and truststore.p12, which holds that
# certificate for the JVMs that run the app (javax.net.ssl.trustStore). Both use password "changeit".
set -e
cd "$(dirname "$0")"
rm -f server.p12 truststore.p12 server.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 7300 \
  -dname "CN=cammeo.backend.example" \
  -ext "SAN=dns:cammeo.backend.example,dns:www.tillpoint.example,dns:www.checkout-host.example,dns:pg.gateway.example,dns:q.gateway.example" \
  -keystore server.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias server -keystore server.p12 -storepass changeit -file server.crt
keytool -importcert -noprompt -alias server -file server.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
rm server.crt
