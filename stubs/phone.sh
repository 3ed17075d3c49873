#!/usr/bin/env bash
# Builds the app and starts the stand-in phone (com.branenix.stubs.Phone) on the stand-in server;
# then type lines (see README). Robolectric is the phone's Android.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp </dev/null
all=$(tr ':' '\n' < target/test.cp | grep '/android-all-[^/]*\.jar$' | head -n 1)
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$(dirname "$all")" \
  -Djava.library.path=target/native --enable-native-access=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test.cp):target/aar/monitor/classes.jar" \
  com.branenix.stubs.Phone "$@"
