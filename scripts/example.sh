#!/usr/bin/env bash
# Runs the example against a running redis-server:
#   bash scripts/example.sh [address, default 127.0.0.1:6379] [redis|valkey] [sessions] [documents]
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mvn -B -q compile exec:java -Dexec.args="$*"
