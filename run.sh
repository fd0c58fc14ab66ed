#!/usr/bin/env bash
# Starts the game and its stand-ins from the built target/ (mvn -q package first). See README.md.
#   ./run.sh phone [java options]   the game in the MicroEmulator phone window
#   ./run.sh server [port]          the stand-in game server (stubs/GameServer.java), default 7000
#   ./run.sh bluetooth              BlueCove's Bluetooth emulator, for phones started with Bluetooth
set -e
cd "$(dirname "$0")"
R=${M2_REPO:-$HOME/.m2/repository}
ME=$R/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
SMS=$R/org/microemu/microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar
BT=$R/net/sf/bluecove/bluecove/2.1.0/bluecove-2.1.0.jar:$R/net/sf/bluecove/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar
case "$1" in
  phone) shift; exec java -Dbluecove.stack=emulator "$@" -cp "$ME:target/stubs:$SMS:$BT:device" \
           org.microemu.app.Main --device siemens/device.xml --appclasspath target/max8.jar GameMIDlet --propertiesjad target/max8.jad ;;
  server) exec java -cp target/classes:target/stubs GameServer "${2:-7000}" ;;
  bluetooth) exec java -cp "$BT" com.intel.bluetooth.emu.EmuServer --port 8090 ;;
  *) sed -n 2,5p "$0"; exit 2 ;;
esac
