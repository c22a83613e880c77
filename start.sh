#!/usr/bin/env bash
# Builds the app and starts it under Robolectric from its launcher, with the stand-ins of stubs/ (robot on
# 127.0.0.2, HTTP on 127.0.0.1:81), then reads console commands from standard input (see README).
# Options: --no-robot, --no-http, --robot=ADDR, --robot-<option>=..., --http-data=DIR
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/console.cp -Dmdep.includeScope=test >&2
allx=$(tr ':' '\n' < target/console.cp | grep 'android-all-15-robolectric')
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$(dirname "$allx")" \
  -Drobolectric.bindRealServices=true -Djdk.net.hosts.file=stubs/hosts \
  -cp "target/test-classes:target/classes:$(cat target/console.cp)" com.dratafen.CRobotgplay.StartConsole "$@"
