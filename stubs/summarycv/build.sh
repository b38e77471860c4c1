#!/usr/bin/env bash
# Builds the summarycv stand-in (summarycv.c beside this file) for the machine the build runs on,
# as $1/libsummarycv.so. Called from pom.xml; the tests find it through java.library.path.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?output dir}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
if [ ! -f "$out/libsummarycv.so" ] || [ "$here/summarycv.c" -nt "$out/libsummarycv.so" ]; then
  gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libsummarycv.so" "$here/summarycv.c" -lm
fi
