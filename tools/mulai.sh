#!/usr/bin/env bash
# Menjalankan aplikasi di mesin ini: server EMS pengganti (stubs/) + MainActivity di bawah
# Robolectric. Pemakaian: tools/mulai.sh [pengguna kata-sandi]
set -euo pipefail
cd "$(dirname "$0")/.."
port=${EMS_PORT:-8765}
mkdir -p target
python3 stubs/ems_server.py --port "$port" > target/ems-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=MulaiAplikasi -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true \
  -Dems.base.url="http://127.0.0.1:$port/" -Dgardu.user="${1:-}" -Dgardu.pass="${2:-}" \
  -Dgardu.png="$PWD/target" -Dsurefire.useFile=false 2>&1 | grep -v -E '^\s*at |^\[(INFO|WARNING)\]|WARNING:|^INFO:|okhttp3\.internal|^[A-Z][a-z]{2} [0-9]+, [0-9]{4} ' || true
