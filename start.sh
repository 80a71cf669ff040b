#!/bin/bash
# Starts the stand-in update server on loopback and runs the app in its host (Robolectric).
# Usage: [PORT=8181] ./start.sh [garant|gartaro] ["step;step;..."]   (steps: see src/test/java/launch/Launcher.java)
set -e
cd "$(dirname "$0")"
flavour=${1:-garant}
steps=${2:-}
port=${PORT:-8181}
mkdir -p target
java stubs/server/UpdateServer.java $port stubs/server/docs > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do grep -q listening target/server.log && break; sleep 0.2; done
mvn -B test -Dtest="Launcher#$flavour" -Dsurefire.failIfNoSpecifiedTests=false \
    -Dgarant.server=http://127.0.0.1:$port "-Dsteps=$steps"
