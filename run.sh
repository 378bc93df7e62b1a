#!/bin/bash
# Starts the game in MicroEmulator's window (640x360) with the stand-ins from stubs/.
# All of the game's HTTP goes through one proxy port on this machine, where the stand-in
# server answers for the news service, the game's server and the licence server.
set -e
cd "$(dirname "$0")"
PORT=${STUB_PORT:-18080}
mvn -q -B package -DskipTests
mkdir -p target/stubs
javac -nowarn -cp "$(cat target/classpath.txt)" -d target/stubs $(find stubs -name "*.java")
java -cp target/stubs GameServer "$PORT" stubs/server/scores.txt stubs/server/news.txt &
STUBS=$!
trap 'kill $STUBS 2>/dev/null' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -cp "target/classes:target/stubs:$(cat target/classpath.txt)" org.microemu.app.Main \
    --resizableDevice 640 360 gameMIDlet --propertiesjad target/farm.jad "$@"
