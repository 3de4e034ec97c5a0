#!/usr/bin/env bash
# Starts the stand-in server (server.py) for a run or the tests: makes its certificate, a trust
# store holding it and a JVM hosts file that points the app's host names at this machine, all in
# DIR (default target/stub); then serves DIR/www on port 443, in place of any earlier one.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-target/stub}
mkdir -p "$dir/www"
dir=$(cd "$dir" && pwd)
hosts="vpn-service.example api.nimbusvpn.example nimbusvpn.example updates.example rules.example speed.cloudflare.com
  dl.exampleapp.example cloudflare.com api.ipify.org ipwho.is ifconfig.me icanhazip.com vk.com
  vpnhost.example mirror.vpnhost.example"
if [ ! -f "$dir/truststore.p12" ]; then
  san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=stub -addext "subjectAltName=${san%,}" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
echo "127.0.0.1 $(echo $hosts)" > "$dir/hosts"
# The server that an earlier run in DIR started is ended first; this run starts its own.
[ -f "$dir/server.pid" ] && kill "$(cat "$dir/server.pid")" 2>/dev/null || true
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || break; sleep 0.1; done
nohup python3 "$here/server.py" --root "$dir/www" --cert "$dir/cert.pem" --key "$dir/key.pem" >"$dir/server.log" 2>&1 &
echo $! > "$dir/server.pid"
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done
