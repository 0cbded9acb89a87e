#!/bin/bash
# Starts the app under Robolectric against the backend stand-in:
#   ./start.sh [user] [password] [company code] ["drawer title"]
cd "$(dirname "$0")"
exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.user="${1:-alice}" -Dstart.password="${2:-alice123}" -Dstart.company="${3:-DEMO}" -Dstart.screen="${4:-}"
