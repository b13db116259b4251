#!/usr/bin/env bash
# Builds CacheTrack and starts it in MicroEmulator's window.
# usage: ./run.sh GPX_FOLDER [POSITIONS_FILE]
# GPX_FOLDER becomes the MIDlet's working directory file:///E:/Others/; POSITIONS_FILE holds
# "latitude longitude" lines that the JSR-179 stand-in replays, one a second.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
gpx=$(cd "${1:?usage: ./run.sh GPX_FOLDER [POSITIONS_FILE]}" && pwd)
positions=${2:+$(cd "$(dirname "$2")" && pwd)/$(basename "$2")}
cd "$here"
mvn -q -B package -DskipITs
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath \
    -Dmdep.includeArtifactIds=microemulator,microemu-jsr-75
state="$here/.state"
mkdir -p "$state/.microemulator/filesystem/E:"
ln -sfn "$gpx" "$state/.microemulator/filesystem/E:/Others"
port=${MAP_SERVER_PORT:-18765}
java -cp target/cachetrack-stubs.jar de.zenredor.stubserver.StandInServer "$port" "$here/example/area.osm" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Duser.home="$state" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    ${positions:+-Djsr179.positions="$positions"} \
    -cp "$(cat target/emulator.classpath):target/cachetrack-stubs.jar" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem target/CacheTrack.jad
