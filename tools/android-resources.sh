#!/usr/bin/env bash
# Unpacks the AAR dependencies, makes the R classes and the resource package with aapt, and writes
# Robolectric's test_config.properties.
# Usage: android-resources.sh <basedir> <build dir> <app package> <extra R packages, colon-separated>
set -euo pipefail
base=$1; out=$2; pkg=$3; extra=$4
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$out"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
for aar in "$out"/aar-test-files/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/aar-test/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/test-classes"
done

IFS=: read -ra extras <<< "$extra"
all=$(printf '%s\n' "${packages[@]}" "${extras[@]}" | grep -v "^$pkg\$" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" \
  --custom-package "$pkg" \
  --extra-packages "$all"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
