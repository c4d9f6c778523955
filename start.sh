#!/usr/bin/env bash
# The start command: runs the stand-in backend and the chat server (Prosody), then launches the app
# from its launcher activity under Robolectric (AppLauncher), printing the activities it passes
# through and writing a PNG of each screen to target/screens/. Stops both servers at the end.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
M2="$HOME/.m2/repository"
CP="target/test-classes:$M2/com/google/code/gson/gson/2.2.4/gson-2.2.4.jar"
CP="$CP:$M2/org/igniterealtime/smack/smack/3.2.1/smack-3.2.1.jar:$M2/org/igniterealtime/smack/smackx/3.2.1/smackx-3.2.1.jar"
java -cp "$CP" stubserver.StubServer 18080 > target/stub-server.log 2>&1 &
SERVER=$!
rm -rf stubs/xmpp/data
prosody --config "$PWD/stubs/xmpp/prosody.cfg.lua" -F > target/prosody.log 2>&1 &
PROSODY=$!
trap 'kill $SERVER $PROSODY 2>/dev/null || true' EXIT
for port in 18080 5222; do
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
mvn -B -q surefire:test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false | grep '\[launcher\]'
