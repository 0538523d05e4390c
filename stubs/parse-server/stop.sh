#!/usr/bin/env bash
# Stops the local Parse backend started by start.sh: parse-server, then its PostgreSQL cluster.
# Idempotent; the data in <repo>/.backend stays.
set -uo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
RUN="$ROOT/.backend"
cd /  # all paths are absolute; pg_ctl run as postgres may not be able to enter the cwd
PGBIN=/usr/lib/postgresql/15/bin

if [ -f "$RUN/parse-server.pid" ]; then
  pid="$(cat "$RUN/parse-server.pid")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$pid" 2>/dev/null || true
    echo "parse-server stopped"
  fi
  rm -f "$RUN/parse-server.pid"
fi

PGDATA="$(cat "$RUN/pgdata.path" 2>/dev/null || echo "$RUN/pgdata")"
if [ -s "$PGDATA/PG_VERSION" ] && [ -x "$PGBIN/pg_ctl" ]; then
  if [ "$(id -u)" -eq 0 ]; then AS=(runuser -u postgres --); else AS=(); fi
  if "${AS[@]}" "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
    "${AS[@]}" "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null && echo "postgresql stopped"
  fi
fi
exit 0
