#!/usr/bin/env bash
# Builds the whispercv stand-in (whispercv.c beside this file) for the machine the build runs on,
# as $1/libwhispercv.so. Called from pom.xml; the tests find it through java.library.path.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?output dir}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
if [ ! -f "$out/libwhispercv.so" ] || [ "$here/whispercv.c" -nt "$out/libwhispercv.so" ]; then
  gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libwhispercv.so" "$here/whispercv.c" -lm
fi
