#!/usr/bin/env bash
# The start command: builds the mod with its stand-in game, then starts it the way NeoForge does and
# plays a scenario (see README).   ./run.sh [-Dname[=value]]... [--mods id,id] [--pack DIR]... [--game DIR] SCENARIO
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -n 1)}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec "$JAVA_HOME/bin/java" -cp "target/classes:$(cat target/classpath.txt)" standin.loader.Start "$@"
