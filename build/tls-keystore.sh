#!/usr/bin/env bash
# Makes the self-signed certificate the backend replacement's TLS relays serve, for this machine;
# the runs trust it through javax.net.ssl.trustStore.
set -euo pipefail
store=$1/stub-tls.p12
[ -f "$store" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
  -keystore "$store" -storepass changeit -keypass changeit >/dev/null 2>&1
