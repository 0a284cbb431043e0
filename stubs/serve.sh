#!/usr/bin/env bash
# Starts the stand-in Minecraft server (stubs/) in server/, with PassMaker and the LogPass stand-in
# in its plugins/. Build first: python3 build.py. Type commands at the console; `stop` ends it.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p server/plugins/bStats
cp target/PassMaker.jar server/plugins/PassMaker.jar
cp stubs/target/stubs-logpass.jar server/plugins/LogPass.jar
# bStats' site can't be reached from here: runs longer than its first report (3 minutes) keep it off.
[ -f server/plugins/bStats/config.yml ] || echo "enabled: false" > server/plugins/bStats/config.yml
cd server
exec java -jar ../stubs/target/stubs.jar
