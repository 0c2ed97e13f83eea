#!/usr/bin/env bash
# Builds target/native/libnearby_core.so (src/main/c) for the host JVM: gcc, JNI headers, libcrypto.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f "${JAVA_HOME:-/nonexistent}/include/jni.h" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "native.sh: no jni.h under $JAVA_HOME/include" >&2; exit 1; }
out=target/native/libnearby_core.so
mkdir -p target/native
if [ -f "$out" ] && [ -z "$(find src/main/c scripts/native.sh -newer "$out" -print -quit)" ]; then exit 0; fi
gcc -std=gnu11 -O2 -Wall -Wextra -Wno-unused-parameter -shared -fPIC -pthread \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out.tmp" src/main/c/*.c -lcrypto
mv "$out.tmp" "$out"
