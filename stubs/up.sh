#!/bin/sh
# stubs/up.sh <workdir>: starts the local replacement servers (stubs/Stubs.java) for a run on this machine.
# Made at run time in <workdir>, never committed: a key and self-signed certificate for every host the app
# names (stubs.p12), a trust store holding it plus the JDK's own CAs (trust.p12), a hosts file mapping those
# names to 127.0.0.1 (hosts), the JVM options for the app's JVM (jvm.opts), the server's pid (stubs.pid)
# and log (stubs.log). Ports: 443 (https hosts), 80 (http streams), 11434 (Ollama/OpenAI stand-ins).
set -e
[ -n "$1" ] || { echo "usage: $0 <workdir>" >&2; exit 2; }
mkdir -p "$1"; W=$(cd "$1" && pwd); D=$(cd "$(dirname "$0")" && pwd); PW=changeit
"$D/down.sh" "$W" 2>/dev/null || true
HOSTS="de1.api.radio-browser.info de2.api.radio-browser.info fi1.api.radio-browser.info all.api.radio-browser.info
 downloads.example vendor.example www.vendor.example banners.example themes.example huggingface.co streams.example localhost"
rm -f "$W/stubs.p12" "$W/trust.p12" "$W/stubs.crt" "$W/stubs.ready"
SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
keytool -genkeypair -keystore "$W/stubs.p12" -storetype PKCS12 -storepass $PW -alias stubs -keyalg RSA \
  -keysize 2048 -validity 30 -dname CN=stubs.local -ext "SAN=$SAN" 2>/dev/null
keytool -exportcert -rfc -keystore "$W/stubs.p12" -storepass $PW -alias stubs -file "$W/stubs.crt" 2>/dev/null
JH=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
if [ -f "$JH/lib/security/cacerts" ]; then
  keytool -importkeystore -srckeystore "$JH/lib/security/cacerts" -srcstorepass $PW -destkeystore "$W/trust.p12" \
    -deststoretype PKCS12 -deststorepass $PW -noprompt >/dev/null 2>&1 || true
fi
keytool -importcert -noprompt -keystore "$W/trust.p12" -storetype PKCS12 -storepass $PW -alias stubs -file "$W/stubs.crt" 2>/dev/null
echo "127.0.0.1" $HOSTS > "$W/hosts"
echo "-Djdk.net.hosts.file=$W/hosts -Djavax.net.ssl.trustStore=$W/trust.p12 -Djavax.net.ssl.trustStorePassword=$PW -Djavax.net.ssl.trustStoreType=PKCS12" > "$W/jvm.opts"
nohup java -Xmx96m "$D/Stubs.java" "$W" "$D/stations.json" > "$W/stubs.log" 2>&1 &
echo $! > "$W/stubs.pid"
i=0
while [ ! -f "$W/stubs.ready" ]; do
  kill -0 "$(cat "$W/stubs.pid")" 2>/dev/null || { cat "$W/stubs.log" >&2; echo "stubs failed to start" >&2; exit 1; }
  i=$((i+1)); [ $i -lt 600 ] || { echo "stubs not ready after 60 s" >&2; exit 1; }
  sleep 0.1
done
echo "stubs up (pid $(cat "$W/stubs.pid")); JVM options in $W/jvm.opts"
