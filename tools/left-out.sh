#!/usr/bin/env bash
# TEMPORARY: the compilers read target/build-src, a copy of src/main/java without the files listed
# in tools/left-out.txt (those that do not compile yet). Both go once the list is empty.
set -e
cd "$(dirname "$0")/.."
rm -rf target/build-src && mkdir -p target/build-src && cp -r src/main/java/. target/build-src/
grep -v '^#' tools/left-out.txt | while read -r f; do [ -z "$f" ] || rm -f "target/build-src/$f"; done
