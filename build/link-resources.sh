#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (target/aar-test for the tests' own), puts
# their classes into the class output (as dexing puts all classes into one APK), and links the
# app's resources with the AARs' through Debian's aapt: R for the app and for each library
# package, and the resource APK that Robolectric reads.
set -euo pipefail
framework=$1
target=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
  out="$target/classes"
  case "$aar" in "$target"/aar-test/*) out="$target/test-classes" ;; *)
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
  esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out" -x "META-INF/*" >/dev/null 2>&1; fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets -I "$framework" "${args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/app.ap_"
# aapt writes a Manifest class for the manifest's own permissions; the app's sources hold theirs.
rm -f "$target/generated-sources/r/me/surrogate/app/Manifest.java"
