#!/bin/sh
# Writes the payment-gateway trust stores the SDK opens (res/raw/torbero_pg.bks for API >= 17,
# torbero_pg_v1.bks for older APIs; both BKS, as current BouncyCastle no longer writes BKS-V1;
# password "PASSWORD"). The real ones hold the gateway's trust anchors and can't be had.
# Pass a PEM/DER certificate to trust it; with no argument a fresh self-signed certificate for
# pg.gateway.example is made (its key is not kept).
# BouncyCastle is used only as keytool's provider: mvn dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:1.86
set -e
cd "$(dirname "$0")/.."
BC=${BC:-$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar}
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT
CERT=$1
if [ -z "$CERT" ]; then
  CERT=$TMP/pg.crt
  keytool -genkeypair -keystore "$TMP/key.p12" -storetype PKCS12 -storepass PASSWORD -alias pg \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=pg.gateway.example -ext SAN=dns:pg.gateway.example
  keytool -exportcert -keystore "$TMP/key.p12" -storetype PKCS12 -storepass PASSWORD -alias pg -file "$CERT"
fi
for name in torbero_pg torbero_pg_v1; do
  rm -f "src/main/res/raw/$name.bks"
  keytool -importcert -noprompt -alias pg -file "$CERT" -keystore "src/main/res/raw/$name.bks" -storetype BKS \
    -storepass PASSWORD -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC"
done
