#!/usr/bin/env bash
# Starts the stand-in server (stubs/Server.java), waits for its ready line, runs the command it is
# given, then stops the server. The server's output (the SMS codes among it) goes to
# target/stub-server.log. Run from anywhere: bash stubs/run.sh mvn -B test
set -u
cd "$(dirname "$0")/.."
mkdir -p target
log=target/stub-server.log
java stubs/Server.java > "$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
for _ in $(seq 1 300); do
  grep -q "stub server ready" "$log" && break
  kill -0 $pid 2>/dev/null || { cat "$log"; echo "the stand-in server did not start" >&2; exit 1; }
  sleep 0.2
done
grep -q "stub server ready" "$log" || { echo "the stand-in server is not ready" >&2; exit 1; }
"$@"
