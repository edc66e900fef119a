#!/bin/bash
# Run by Maven (generate-test-resources): a key pair for the server stand-in with one SAN per name in
# build/hosts (target/stub-keystore.p12) and a trust store holding its certificate for the tests
# (target/stub-truststore.p12). Both password "changeit". Made only when missing.
set -euo pipefail
T=target
KS=$T/stub-keystore.p12
TS=$T/stub-truststore.p12
mkdir -p $T
if [ ! -f $KS ]; then
  san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' build/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub server" \
    -ext "SAN=$san" -keystore $KS -storetype PKCS12 -storepass changeit
  rm -f $TS
fi
if [ ! -f $TS ]; then
  keytool -exportcert -rfc -alias stub -keystore $KS -storetype PKCS12 -storepass changeit -file $T/stub.crt
  keytool -importcert -noprompt -alias stub -file $T/stub.crt -keystore $TS -storetype PKCS12 -storepass changeit
fi
