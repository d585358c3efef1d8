#!/usr/bin/env bash
# Stops the Giphy stand-in that start.sh started.
here="$(cd "$(dirname "$0")" && pwd)"
pid_file="$here/run/giphy.pid"
if [ -f "$pid_file" ]; then
    kill "$(cat "$pid_file")" 2>/dev/null
    rm -f "$pid_file"
fi
exit 0
