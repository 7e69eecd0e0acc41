#!/usr/bin/env bash
# Unzips each AAR copied to target/aar-files into target/aars/<group.artifact-version>/ (res, manifest: read by
# app/aapt.sh) and its classes.jar and libs/*.jar into target/classes, which then holds every AAR's classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars && mkdir -p aars classes
for aar in aar-files/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
  done
done
