#!/usr/bin/env bash
# Builds the game, starts the stand-in server from stubs/ beside it and opens the game in
# MicroEmulator's phone window. The server stops when the window is closed.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
java stubs/PackServer.java 8765 target/server &
server=$!
trap 'kill $server' EXIT
java -cp target/microemulator-2.0.4.jar org.microemu.app.Main \
  --propertiesjad target/game.jad --appclasspath target/game.jar iApp
