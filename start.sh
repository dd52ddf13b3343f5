#!/bin/bash
# 启动：运行后端替身 stubs/server.js（REST + WebSocket + TTS），再在 Robolectric 上运行应用（宿主 TvHost），
# 应用结束时停止后端替身。遥控键从标准输入读取：up、down、ok、back。
# 用法：./start.sh [-Dtvapp.seconds=N]      环境变量 PORT（默认 8000）、DATA（默认 stubs/data.json）
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8000}
DATA=${DATA:-stubs/data.json}

MISSING=""
for pkg in aapt android-framework-res unzip espeak-ng; do
    dpkg -s "$pkg" >/dev/null 2>&1 || MISSING="$MISSING $pkg"
done
if [ -n "$MISSING" ]; then
    apt-get update -q && apt-get install -y -q $MISSING
fi
[ -d stubs/node_modules/ws ] || (cd stubs && npm ci --silent)

PORT=$PORT node stubs/server.js "$DATA" &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for i in $(seq 50); do
    curl -s -o /dev/null "http://127.0.0.1:$PORT/version/latest" && break
    sleep 0.2
done

mvn -q test-compile exec:java \
    -Dexec.mainClass=org.junit.runner.JUnitCore -Dexec.args=com.example.tvapp.TvHost -Dexec.classpathScope=test \
    -Drobolectric.usePreinstrumentedJars=false \
    -Dtvapp.api="http://127.0.0.1:$PORT" -Dtvapp.ws="ws://127.0.0.1:$PORT" -Dtvapp.tts="http://127.0.0.1:$PORT" \
    "$@"
