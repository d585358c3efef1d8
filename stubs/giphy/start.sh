#!/usr/bin/env bash
# Starts the Giphy stand-in (server.js) in the background on GIPHY_PORT (1338) unless it already
# answers, and waits until it does. stop.sh stops it. Log and pid: run/.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="$here/run"
mkdir -p "$run"
port="${GIPHY_PORT:-1338}"

answers() {
    node -e '
        const [url, seconds] = process.argv.slice(1);
        const end = Date.now() + seconds * 1000;
        (function poll() {
            fetch(url).then((r) => { if (r.ok) process.exit(0); throw new Error(r.status); })
                .catch(() => Date.now() > end ? process.exit(1) : setTimeout(poll, 200));
        })();' "http://localhost:$port/health" "$1"
}

if answers 0; then
    echo "Giphy stand-in already answers on port $port"
    exit 0
fi
(GIPHY_PORT="$port" nohup node "$here/server.js" >"$run/giphy.log" 2>&1 & echo $! >"$run/giphy.pid")
if ! answers 20; then
    echo "Giphy stand-in did not start; see $run/giphy.log" >&2
    exit 1
fi
echo "Giphy stand-in on http://localhost:$port/"
