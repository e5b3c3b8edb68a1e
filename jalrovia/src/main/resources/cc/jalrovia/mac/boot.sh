#!/bin/bash
# 「启动OMCL」应用包的可执行文件:用 java 启动 Contents/Resources/omcl.jar。
RES="$(cd "$(dirname "$0")/../Resources" && pwd)"
JAVA=java
if [ -x /usr/libexec/java_home ] && HOME_JDK="$(/usr/libexec/java_home 2>/dev/null)"; then
    JAVA="$HOME_JDK/bin/java"
fi
cd "$RES" || exit 1
exec "$JAVA" -Domcl.pkg="$RES" -Domcl.dock.name=OMCL -Domcl.dock.icon="$RES/omcl.icns" \
    -Xdock:name=OMCL -Xdock:icon="$RES/omcl.icns" -jar "$RES/omcl.jar"
