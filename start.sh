#!/usr/bin/env bash
# Start command: builds the app, then StartHost starts the backend stand-in (127.0.0.1:8085, the
# app's api_base_url) and the Kinetic key server stand-in (127.0.0.1:8086), launches the
# launcher screen SplashScreenActivity under JalriliaApplication in Robolectric, lets it run into
# MainActivity, prints what the screen shows and writes a screenshot.
# Usage: ./start.sh [screenshot.png]   (default: target-start/start-screenshot.png)
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target-start
shot=$(realpath -m "${1:-target-start/start-screenshot.png}")
mvn -B -q -ntp -Dbuild.dir="$PWD/target-start" test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dkinetic.server=http://127.0.0.1:8086 -Dstart.screenshot="$shot" 2>&1 | grep -v '^\[Robolectric\] WARN'
