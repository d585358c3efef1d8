#!/usr/bin/env bash
# Stops what start.sh started: the Giphy stand-in, the Parse Server, and PostgreSQL when start.sh
# was the one that started it.
set -uo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/run"

bash "$here/../giphy/stop.sh"

if [ -f "$run/parse-server.pid" ]; then
    pid="$(cat "$run/parse-server.pid")"
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -9 "$pid" 2>/dev/null
    fi
    rm -f "$run/parse-server.pid"
fi

if [ -f "$run/postgres.started" ]; then
    version="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
    pg_ctlcluster "$version" main stop
    rm -f "$run/postgres.started"
fi
