#!/bin/sh
# Builds the game and starts it in MicroEmulator (a Swing window).
# Without a display: xvfb-run -a ./play.sh
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
exec java -cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar" \
    org.microemu.app.Main --logCallLocation false --resizableDevice 240 320 \
    --appclasspath target/classes --propertiesjad src/main/jad/start.jad start
