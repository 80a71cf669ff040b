#!/bin/bash
# Starts the stand-in update server on loopback and runs the app in its host (Robolectric).
# Usage: ./start.sh [garant|gartaro] ["step;step;..."]   (steps: see src/test/java/launch/Launcher.java)
set -e
cd "$(dirname "$0")"
flavour=${1:-garant}
steps=${2:-}
mkdir -p target
java stubs/server/UpdateServer.java 8181 stubs/server/docs > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B test -Dtest="Launcher#$flavour" -Dsurefire.failIfNoSpecifiedTests=false \
    -Dgarant.server=http://127.0.0.1:8181 "-Dsteps=$steps"
