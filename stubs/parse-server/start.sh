#!/usr/bin/env bash
# Starts the app's servers in the background, each only if it is not up yet (run as root):
# PostgreSQL (Debian's cluster; a role and database for Parse), the Parse Server on
# http://localhost:1337/parse/ with the app's ids from src/main/res/values/strings.xml, and the
# Giphy stand-in (../giphy/start.sh). stop.sh stops what this started. Logs and state: run/.
# PARSE_RESET=1 starts from an empty database and SMS log (when no Parse Server runs yet).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
run="$here/run"
mkdir -p "$run"

string_res() {
    sed -n "s:.*<string name=\"$1\"[^>]*>\(.*\)</string>.*:\1:p" "$root/src/main/res/values/strings.xml" | head -n 1
}

as_postgres() {
    (cd / && runuser -u postgres -- "$@")
}

# Waits until a URL answers (up to $2 seconds).
wait_for() {
    node -e '
        const [url, seconds] = process.argv.slice(1);
        const end = Date.now() + seconds * 1000;
        (function poll() {
            fetch(url).then((r) => { if (r.ok) process.exit(0); throw new Error(r.status); })
                .catch(() => Date.now() > end ? process.exit(1) : setTimeout(poll, 300));
        })();' "$1" "$2"
}

# --- PostgreSQL ---
version="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
if ! pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main" { found = 1 } END { exit !found }'; then
    pg_createcluster "$version" main >/dev/null
fi
if ! pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main" && $4 == "online" { found = 1 } END { exit !found }'; then
    pg_ctlcluster "$version" main start
    touch "$run/postgres.started"
fi
pg_port="$(pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main" { print $3 }')"
if [ "$(as_postgres psql -p "$pg_port" -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" != 1 ]; then
    as_postgres psql -p "$pg_port" -qc "CREATE ROLE parse LOGIN PASSWORD 'parse'"
fi
export PARSE_PORT="${PARSE_PORT:-1337}"
parse_up=0
wait_for "http://localhost:$PARSE_PORT/parse/health" 0 && parse_up=1
if [ "${PARSE_RESET:-0}" = 1 ]; then
    if [ "$parse_up" = 1 ]; then
        echo "PARSE_RESET ignored: a Parse Server is already running" >&2
    else
        as_postgres dropdb -p "$pg_port" --if-exists nelson
        rm -rf "$run/images" "${SMS_LOG:-$here/sms.log}"
    fi
fi
if [ "$(as_postgres psql -p "$pg_port" -tAc "SELECT 1 FROM pg_database WHERE datname = 'nelson'")" != 1 ]; then
    as_postgres createdb -p "$pg_port" -O parse nelson
fi

# --- Parse Server ---
if [ "$parse_up" = 1 ]; then
    echo "Parse Server already answers on port $PARSE_PORT"
else
    if [ ! -d "$here/node_modules" ]; then
        (cd "$here" && npm ci --no-audit --no-fund)
    fi
    export PARSE_APP_ID="$(string_res parse_app_id)"
    export PARSE_CLIENT_KEY="$(string_res parse_client_key)"
    export DATABASE_URI="${DATABASE_URI:-postgres://parse:parse@localhost:$pg_port/nelson}"
    (cd "$here"; nohup node index.js >"$run/parse-server.log" 2>&1 & echo $! >"$run/parse-server.pid")
    if ! wait_for "http://localhost:$PARSE_PORT/parse/health" 60; then
        echo "Parse Server did not start; see $run/parse-server.log" >&2
        tail -n 30 "$run/parse-server.log" >&2
        exit 1
    fi
    echo "Parse Server on http://localhost:$PARSE_PORT/parse/ (SMS log: ${SMS_LOG:-$here/sms.log})"
fi

# --- Giphy stand-in ---
bash "$here/../giphy/start.sh"
