#!/usr/bin/env bash
# Starts Redis (if none answers), the OMS stand-in on port 8090 and the example on port 8080.
# Build first, from the project's root: mvn install
set -euo pipefail
cd "$(dirname "$0")/.."

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --save '' --appendonly no

java -jar stubs/oms-server/target/oms-server-*-exec.jar 8090 example admin secret > oms-server.log 2>&1 &
OMS_PID=$!
trap 'kill $OMS_PID 2>/dev/null' EXIT
echo "OMS stand-in on http://localhost:8090 (log: oms-server.log), first admin: admin / secret"

java -jar example/target/example-*.jar
