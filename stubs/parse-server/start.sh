#!/usr/bin/env bash
# Stand-in for the hosted Parse service: starts its own PostgreSQL 15 cluster and the local Parse Server (run as root, after `npm ci` here).
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
state="${PARSE_STATE_DIR:-$here/.state}"
port="${PORT:-1337}"
pg_port="${PARSE_PG_PORT:-5433}"
pg_password="${PARSE_PG_PASSWORD:-parse-stand-in}"
health="http://127.0.0.1:$port/parse/health"

healthy() {
  node -e '
    require("http").get(process.argv[1], { timeout: 2000 }, (r) => {
      let b = ""; r.on("data", (c) => b += c);
      r.on("end", () => process.exit(r.statusCode === 200 && /"ok"/.test(b) ? 0 : 1));
    }).on("error", () => process.exit(1)).on("timeout", () => process.exit(1));' "$health"
}

if healthy; then
  echo "Parse Server already answers at $health"
  exit 0
fi

[ -d "$here/node_modules/parse-server" ] || { echo "run 'npm ci' in $here first" >&2; exit 1; }

# PostgreSQL 15 with PostGIS (Debian packages); installed here if missing.
pg_bin=/usr/lib/postgresql/15/bin
postgis_control=/usr/share/postgresql/15/extension/postgis.control
if [ ! -x "$pg_bin/initdb" ] || [ ! -f "$postgis_control" ]; then
  echo "installing postgresql-15 and postgresql-15-postgis-3"
  export DEBIAN_FRONTEND=noninteractive
  apt_opts=(-y -q --no-install-recommends -o DPkg::Lock::Timeout=300)
  apt-get install "${apt_opts[@]}" postgresql-15 postgresql-15-postgis-3 >/dev/null ||
    { apt-get update -q >/dev/null && apt-get install "${apt_opts[@]}" postgresql-15 postgresql-15-postgis-3 >/dev/null; }
fi

mkdir -p "$state"
# The cluster lives in the state folder when the postgres user can reach it, else under /var/tmp.
if runuser -u postgres -- test -x "$state"; then
  pg_root="$state"
else
  pg_root="/var/tmp/parse-stand-in-$(printf '%s' "$state" | md5sum | cut -c1-12)"
fi
pg_data="$pg_root/pg"
pg_sock="$pg_root/pg-run"   # socket and server log, owned by postgres
mkdir -p "$pg_data" "$pg_sock"
chown postgres:postgres "$pg_data" "$pg_sock"
chmod 700 "$pg_data"
echo "$pg_data" > "$state/pg-data-dir"

as_pg() { runuser -u postgres -- "$@"; }

if [ ! -f "$pg_data/PG_VERSION" ]; then
  pwfile="$(mktemp)"
  printf '%s\n' "$pg_password" > "$pwfile"
  chown postgres "$pwfile"
  as_pg "$pg_bin/initdb" -D "$pg_data" -U postgres -E UTF8 --locale=C \
    --auth-local=trust --auth-host=scram-sha-256 --pwfile="$pwfile" >"$state/initdb.log"
  rm -f "$pwfile"
fi

if ! as_pg "$pg_bin/pg_ctl" -D "$pg_data" status >/dev/null 2>&1; then
  as_pg "$pg_bin/pg_ctl" -D "$pg_data" -l "$pg_sock/postgresql.log" -w -t 60 \
    -o "-p $pg_port -c listen_addresses=127.0.0.1 -k $pg_sock" start >/dev/null
fi

psql_pg() { as_pg "$pg_bin/psql" -h "$pg_sock" -p "$pg_port" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }

if [ "$(psql_pg -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" != "1" ]; then
  psql_pg -d postgres -c "CREATE DATABASE parse"
fi
# Parse Server's PostgreSQL adapter does not create PostGIS ($nearSphere and geo queries need it).
psql_pg -d parse -c "SET client_min_messages TO warning" -c "CREATE EXTENSION IF NOT EXISTS postgis"

# Parse Server, unless the one started earlier is still running.
pid_file="$state/parse-server.pid"
if [ -f "$pid_file" ] && kill -0 "$(cat "$pid_file")" 2>/dev/null &&
   grep -q "index.js" "/proc/$(cat "$pid_file")/cmdline" 2>/dev/null; then
  echo "Parse Server process $(cat "$pid_file") is running; waiting for it"
else
  cd "$here"
  PARSE_STATE_DIR="$state" PORT="$port" PARSE_PG_PORT="$pg_port" PARSE_PG_PASSWORD="$pg_password" \
    setsid node "$here/index.js" >>"$state/parse-server.log" 2>&1 </dev/null &
  echo $! > "$pid_file"
fi

for _ in $(seq 1 60); do
  if healthy; then
    echo "Parse Server answers at $health (pid $(cat "$pid_file"), log $state/parse-server.log)"
    exit 0
  fi
  kill -0 "$(cat "$pid_file")" 2>/dev/null || break
  sleep 1
done
echo "Parse Server did not become healthy; last lines of $state/parse-server.log:" >&2
tail -n 30 "$state/parse-server.log" >&2
exit 1
