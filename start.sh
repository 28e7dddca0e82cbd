#!/usr/bin/env bash
# Start command: builds the app, then StartHost starts the backend stand-in (127.0.0.1:8085, the
# app's api_base_url) and the Kinetic key server stand-in (127.0.0.1:8086), launches the
# launcher screen SplashScreenActivity under JalriliaApplication in Robolectric, lets it run into
# MainActivity, prints what the screen shows and writes a screenshot.
# Usage: ./start.sh [flavour] [screenshot.png]   (flavour: btwinTraining by default, trainer,
# fitness, kettmaps or bhByJalrilia; screenshot: target-start/start-screenshot.png by default)
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target-start
flavour=btwinTraining
case "${1:-}" in btwinTraining|trainer|fitness|kettmaps|bhByJalrilia) flavour=$1; shift;; esac
shot=$(realpath -m "${1:-target-start/start-screenshot.png}")
mvn -B -q -ntp -Dbuild.dir="$PWD/target-start" test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dfeature_name="$flavour" -Dkinetic.server=http://127.0.0.1:8086 -Dstart.screenshot="$shot" 2>&1 | grep -v '^\[Robolectric\] WARN'
