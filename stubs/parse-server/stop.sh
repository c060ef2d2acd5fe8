#!/usr/bin/env bash
# Stand-in for the hosted Parse service: stops what start.sh started (the Parse Server by its pid, then its PostgreSQL cluster).
set -uo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
state="${PARSE_STATE_DIR:-$here/.state}"
pid_file="$state/parse-server.pid"

if [ -f "$pid_file" ]; then
  pid="$(cat "$pid_file")"
  if kill -0 "$pid" 2>/dev/null && grep -q "index.js" "/proc/$pid/cmdline" 2>/dev/null; then
    kill -TERM "$pid"
    for _ in $(seq 1 15); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
    echo "stopped Parse Server (pid $pid)"
  fi
  rm -f "$pid_file"
fi

if [ -f "$state/pg-data-dir" ]; then
  pg_data="$(cat "$state/pg-data-dir")"
  pg_ctl=/usr/lib/postgresql/15/bin/pg_ctl
  if [ -f "$pg_data/postmaster.pid" ] && runuser -u postgres -- "$pg_ctl" -D "$pg_data" status >/dev/null 2>&1; then
    runuser -u postgres -- "$pg_ctl" -D "$pg_data" -m fast -w -t 30 stop >/dev/null && echo "stopped PostgreSQL ($pg_data)"
  fi
fi
exit 0
