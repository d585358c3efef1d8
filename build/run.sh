#!/usr/bin/env bash
# Starts the program: the servers it talks to (PostgreSQL, the Parse Server, the Giphy stand-in),
# then Robolectric, the host, creates NelsonApp and launches the launcher activity (AppRun).
# A screenshot of each screen shown goes to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
trap 'bash stubs/parse-server/stop.sh' EXIT
mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
