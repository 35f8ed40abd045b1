#!/bin/sh
# Starts the server that stands in for the DB2 Spatial Extender and Informix Spatial DataBlade
# servers of ilog.views.maps.datasource.ibm: PostgreSQL 15 with PostGIS on 127.0.0.1:55432,
# database "spatial", user "gis", password "gis", loaded with ibm-spatial.sql (the db2gse and
# sde catalogs and functions). Idempotent; as root the server runs as the postgres user.
# Data directory: $ILV_PG_DIR (default /tmp/ilv-pg15).
set -eu
BIN=/usr/lib/postgresql/15/bin
PORT=55432
DIR=${ILV_PG_DIR:-/tmp/ilv-pg15}
SQL="$(cd "$(dirname "$0")" && pwd)/ibm-spatial.sql"
cd /  # a directory the postgres user can enter
RUN=
if [ "$(id -u)" = 0 ]; then RUN="runuser -u postgres --"; fi
if [ ! -f "$DIR/PG_VERSION" ]; then
  mkdir -p "$DIR"
  if [ -n "$RUN" ]; then chown postgres "$DIR"; fi
  $RUN $BIN/initdb -D "$DIR" -U postgres -A trust --auth-host=scram-sha-256 >/dev/null
fi
if ! $RUN $BIN/pg_ctl -D "$DIR" status >/dev/null 2>&1; then
  $RUN $BIN/pg_ctl -D "$DIR" -w -l "$DIR/server.log" \
    -o "-p $PORT -k $DIR -c listen_addresses=127.0.0.1" start >/dev/null
fi
psql() { $RUN $BIN/psql -h "$DIR" -p $PORT -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(psql -d postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'gis'")" = 1 ] ||
  psql -d postgres -c "CREATE ROLE gis LOGIN PASSWORD 'gis'"
[ "$(psql -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'spatial'")" = 1 ] ||
  psql -d postgres -c "CREATE DATABASE spatial OWNER gis"
psql -d spatial -f - < "$SQL"
echo "PostgreSQL with PostGIS on 127.0.0.1:$PORT, database spatial (user gis, password gis)"
