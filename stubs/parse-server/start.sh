#!/usr/bin/env bash
# Starts the local Parse backend: a PostgreSQL 15 cluster (with PostGIS) on 127.0.0.1:5433 and
# parse-server on http://127.0.0.1:1337/parse. Idempotent: installs what is missing, reuses a
# running cluster/server. Runtime data (cluster, log, pid, files, pushes.jsonl) goes in
# <repo>/.backend, which survives `mvn clean`.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
RUN="$ROOT/.backend"
cd /  # all paths are absolute; pg_ctl run as postgres may not be able to enter the cwd
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=5433
DB=spicymusic
HEALTH=http://127.0.0.1:1337/parse/health
mkdir -p "$RUN"

# 1. Debian packages: PostgreSQL 15 and PostGIS (parse-server's Postgres adapter runs geo
#    queries such as $nearSphere/$maxDistance through PostGIS's ST_DistanceSphere).
pkgs=()
[ -x "$PGBIN/initdb" ] || pkgs+=(postgresql-15)
[ -f /usr/share/postgresql/15/extension/postgis.control ] || pkgs+=(postgresql-15-postgis-3)
command -v curl >/dev/null || pkgs+=(curl)
if [ ${#pkgs[@]} -gt 0 ]; then
  echo "start.sh: installing ${pkgs[*]}"
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${pkgs[@]}" >/dev/null
fi

# 2. npm packages.
if [ ! -d "$HERE/node_modules" ]; then
  (cd "$HERE" && npm ci --no-audit --no-fund)
fi

# 3. PostgreSQL cluster, run as user postgres when we are root. It lives in .backend/pgdata when
#    postgres can reach that folder, otherwise in /var/tmp (keyed by the repo path).
if [ "$(id -u)" -eq 0 ]; then
  AS=(runuser -u postgres --)
  PGDATA="$RUN/pgdata"
  if ! "${AS[@]}" test -x "$RUN"; then
    PGDATA="/var/tmp/spicymusic-pgdata-$(echo "$ROOT" | cksum | cut -d' ' -f1)"
  fi
else
  AS=()
  PGDATA="$RUN/pgdata"
fi
echo "$PGDATA" > "$RUN/pgdata.path"
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"
  [ "$(id -u)" -eq 0 ] && chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  "${AS[@]}" "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 --locale=C >"$RUN/initdb.log" 2>&1 \
    || { tail -20 "$RUN/initdb.log"; exit 1; }
fi
if ! "${AS[@]}" "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  "${AS[@]}" "$PGBIN/pg_ctl" -D "$PGDATA" -w -t 60 -l "$PGDATA/postgres.log" \
    -o "-c listen_addresses=127.0.0.1 -p $PGPORT -c unix_socket_directories='$PGDATA'" start >/dev/null \
    || { tail -20 "$PGDATA/postgres.log"; exit 1; }
fi
PSQL=("$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qAt)
if [ "$("${PSQL[@]}" -d postgres -c "SELECT 1 FROM pg_database WHERE datname='$DB'")" != 1 ]; then
  "${PSQL[@]}" -d postgres -c "CREATE DATABASE $DB"
fi
"${PSQL[@]}" -d "$DB" -c "SET client_min_messages=warning; CREATE EXTENSION IF NOT EXISTS postgis"

# 4. parse-server.
if curl -fsS "$HEALTH" 2>/dev/null | grep -q '"ok"'; then
  echo "parse-server already running at http://127.0.0.1:1337/parse"
  exit 0
fi
if [ -f "$RUN/parse-server.pid" ] && kill -0 "$(cat "$RUN/parse-server.pid")" 2>/dev/null; then
  kill "$(cat "$RUN/parse-server.pid")" 2>/dev/null || true
  sleep 1
fi
nohup node "$HERE/server.js" >"$RUN/parse-server.log" 2>&1 </dev/null &
echo $! > "$RUN/parse-server.pid"
for _ in $(seq 1 120); do
  if curl -fsS "$HEALTH" 2>/dev/null | grep -q '"ok"'; then
    echo "parse-server running at http://127.0.0.1:1337/parse (pid $(cat "$RUN/parse-server.pid"))"
    exit 0
  fi
  kill -0 "$(cat "$RUN/parse-server.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "start.sh: parse-server did not come up; log tail:" >&2
tail -40 "$RUN/parse-server.log" >&2
exit 1
