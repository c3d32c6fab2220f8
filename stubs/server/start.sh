#!/usr/bin/env bash
# Starts the stand-in API server (StandInServer.java, a stand-in for the app's account/API service) in the
# background on this machine: makes its TLS key if missing, compiles it, starts it and waits until it answers.
#   stubs/server/start.sh [port]   (default 8443)   -> pid, log, key and trust store in target/standin/
#   stubs/server/start.sh stop     stops the server this script started (pid file)
# The JVM that talks to it needs:
#   -Dtalvenia.api=https://127.0.0.1:<port>
#   -Djavax.net.ssl.trustStore=<repo>/target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
# STANDIN_DIR overrides target/standin. Emailed codes appear in target/standin/server.log as lines "CODE <email> <purpose> <code>".
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
dir="${STANDIN_DIR:-$root/target/standin}"
pass=standin
mkdir -p "$dir"
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# the recorded pid, if it is still this server
ours() { [ -f "$dir/server.pid" ] && grep -qa StandInServer "/proc/$(cat "$dir/server.pid")/cmdline" 2>/dev/null; }

if [ "${1:-}" = "stop" ]; then
  if ours; then kill "$(cat "$dir/server.pid")"; fi
  rm -f "$dir/server.pid"
  exit 0
fi
port="${1:-8443}"

if [ ! -f "$dir/server.p12" ]; then
  keytool -genkeypair -keyalg EC -groupname secp256r1 -alias standin -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 \
    -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
  keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.crt" >/dev/null 2>&1
  rm -f "$dir/truststore.p12"
  keytool -importcert -noprompt -alias standin -file "$dir/server.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass "$pass" >/dev/null 2>&1
fi

# A server this script started that still answers on the port is kept (its state stays).
if ours; then
  if [ "$(cat "$dir/server.port" 2>/dev/null)" = "$port" ] && answers "$port"; then
    echo "stand-in server already running: https://127.0.0.1:$port (pid $(cat "$dir/server.pid"))"
    exit 0
  fi
  kill "$(cat "$dir/server.pid")" || true
  sleep 0.5
fi

if [ ! -f "$dir/classes/StandInServer.class" ] || [ "$here/StandInServer.java" -nt "$dir/classes/StandInServer.class" ]; then
  rm -rf "$dir/classes"
  javac -d "$dir/classes" "$here/StandInServer.java"
fi

nohup java -cp "$dir/classes" StandInServer "$port" "$dir/server.p12" "$pass" >"$dir/server.log" 2>&1 &
echo $! >"$dir/server.pid"
echo "$port" >"$dir/server.port"
for _ in $(seq 1 100); do
  if answers "$port"; then
    echo "stand-in server running: https://127.0.0.1:$port (pid $(cat "$dir/server.pid"), log $dir/server.log)"
    exit 0
  fi
  if ! ours; then break; fi
  sleep 0.2
done
echo "stand-in server did not start; see $dir/server.log" >&2
cat "$dir/server.log" >&2
exit 1
