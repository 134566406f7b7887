#!/bin/sh
# Builds the S-BOT stand-in (Sbot.java) at a version: build.sh VERSION OUT.jar
set -e
d=$(mktemp -d)
javac -d "$d" "$(dirname "$0")/Sbot.java"
echo "$1" > "$d/version"
jar cfe "$2" Sbot -C "$d" .
rm -r "$d"
