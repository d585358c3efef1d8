#!/usr/bin/env bash
# Builds the app and runs every test on Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
# The servers the app talks to, on a fresh database: PostgreSQL, the Parse Server, the Giphy stand-in.
PARSE_RESET=1 bash stubs/parse-server/start.sh
trap 'bash stubs/parse-server/stop.sh' EXIT
mvn -B test
