#!/usr/bin/env bash
# Builds the JNI libraries in src/main/c for the host JVM into target/native: libnearby_core.so
# (every source but tgvoice.c and nearby_preview.c; libcrypto), libtgvoice.so (tgvoice.c; Debian's
# libopus) and libnearby_preview.so (nearby_preview.c; Debian's libavformat, libavcodec, libswscale).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f "${JAVA_HOME:-/nonexistent}/include/jni.h" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "native.sh: no jni.h under $JAVA_HOME/include" >&2; exit 1; }
mkdir -p target/native
# build OUT LIBS SOURCE...: relinks OUT unless it is newer than its sources and this script.
build() {
    local out=$1 libs=$2
    shift 2
    if [ -f "$out" ] && [ -z "$(find "$@" scripts/native.sh -newer "$out" -print -quit)" ]; then return 0; fi
    gcc -std=gnu11 -O2 -Wall -Wextra -Wno-unused-parameter -shared -fPIC -pthread \
        -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$out.tmp" "$@" $libs
    mv "$out.tmp" "$out"
}
core=()
for source in src/main/c/*.c; do
    case "$source" in src/main/c/tgvoice.c|src/main/c/nearby_preview.c) ;; *) core+=("$source") ;; esac
done
build target/native/libnearby_core.so -lcrypto "${core[@]}"
build target/native/libtgvoice.so -lopus src/main/c/tgvoice.c
build target/native/libnearby_preview.so "-lavformat -lavcodec -lswscale -lavutil -lm" src/main/c/nearby_preview.c
