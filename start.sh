#!/usr/bin/env bash
# Starts the app on its host (Robolectric) and reads a user's actions, one a line, from standard input or --script.
# Usage: ./start.sh [--storage DIR [--ask-storage]] [--setting NAME=VALUE]... [--overlay] [--script FILE] [VIDEO_FILE_OR_URL]
# --storage: the device's external storage, which the user already allowed the app to read, unless --ask-storage.
#        ./start.sh --serve CLASS [ARGS]...   runs one of the stand-in servers in stubs/host instead (README).
set -euo pipefail
cd "$(dirname "$0")"
props=(-Drobolectric.usePreinstrumentedJars=false)
settings=""
main=com.callevex.host.AppStart
if [ "${1:-}" = "--serve" ]; then main=$2; shift 2; fi
while [ "$main" = com.callevex.host.AppStart ] && [ $# -gt 0 ]; do
  case "$1" in
    --storage) props+=("-Dhost.storage=$(realpath "$2")"); shift 2 ;;
    --setting) settings="$settings$2;"; shift 2 ;;
    --ask-storage) props+=(-Dhost.askStorage=true); shift ;;
    --overlay) props+=(-Dhost.overlay=true); shift ;;
    --script) props+=("-Dhost.script=$(realpath "$2")"); shift 2 ;;
    *) if [ -e "$1" ]; then props+=("-Dhost.video=$(realpath "$1")"); else props+=("-Dhost.video=$1"); fi; shift ;;
  esac
done
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath -Dmdep.includeScope=test >&2
exec java "${props[@]}" "-Dhost.settings=$settings" -cp "target/test-classes:target/classes:$(cat target/host.classpath)" \
  $main "$@" 2> >(grep -v -E "^\s+at |/proc/0/status" >&2)
