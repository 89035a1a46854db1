#!/usr/bin/env bash
# The start command: builds the mod with its stand-in game, then starts it the way NeoForge does and
# plays a scenario (see README).   ./run.sh [--tests] [-Dname[=value]]... [--mods id,id] [--pack DIR]... [--game DIR] SCENARIO
# --tests also puts the tests' classes on the class path, with their mixin config.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -n 1)}
goal=compile; classes=target/classes
if [ "${1:-}" = --tests ]; then shift; goal=test-compile; classes=target/test-classes:$classes; fi
mvn -B -q $goal dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec "$JAVA_HOME/bin/java" -cp "$classes:$(cat target/classpath.txt)" standin.loader.Start "$@"
