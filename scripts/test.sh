#!/usr/bin/env bash
# Builds and tests the project: starts a redis-server on 127.0.0.1:6379 and a three-master
# cluster on 127.0.0.1:7000-7002, each in its own temporary directory, runs "mvn -B test" and
# stops the servers again, also when a test fails. Arguments are passed on to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."

JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

if ! command -v redis-server >/dev/null; then
  apt-get update -qq && apt-get install -y -qq redis-server >/dev/null
fi

DIRS=()
PORTS=()
stop_servers() {
  for port in "${PORTS[@]}"; do redis-cli -p "$port" shutdown nosave >/dev/null 2>&1 || true; done
  for dir in "${DIRS[@]}"; do rm -rf "$dir"; done
}
trap stop_servers EXIT

start_server() {
  local port=$1; shift
  local dir; dir=$(mktemp -d)
  DIRS+=("$dir")
  redis-server --bind 127.0.0.1 --port "$port" --dir "$dir" --save "" --appendonly no \
    --daemonize yes --logfile "$dir/redis.log" "$@"
  PORTS+=("$port")
  for _ in $(seq 50); do redis-cli -p "$port" ping >/dev/null 2>&1 && return 0; sleep 0.1; done
  echo "redis-server on port $port did not start" >&2; return 1
}

start_server 6379
for port in 7000 7001 7002; do start_server "$port" --cluster-enabled yes --cluster-config-file nodes.conf; done
redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
for _ in $(seq 100); do
  redis-cli -p 7000 cluster info | grep -q "cluster_state:ok" && break; sleep 0.1
done

mvn -B test "$@"
