#!/bin/sh
# stubs/down.sh <workdir>: stops the servers that stubs/up.sh started (pid in <workdir>/stubs.pid).
[ -n "$1" ] && [ -f "$1/stubs.pid" ] || exit 0
P=$(cat "$1/stubs.pid"); kill "$P" 2>/dev/null
i=0; while kill -0 "$P" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
rm -f "$1/stubs.pid" "$1/stubs.ready"
