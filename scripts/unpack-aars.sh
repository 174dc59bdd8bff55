#!/usr/bin/env bash
# Unpacks the AARs that pom.xml copies into target/aars/<main|test>: their classes (and libs/*.jar)
# go into target/classes or target/test-classes. For main it also links the app's and the
# libraries' resources with Debian's aapt (v1) into target/resources.ap_, compiles the libraries'
# R classes, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
kind=$1
T=target
out=$T/classes
[ "$kind" = test ] && out=$T/test-classes
mkdir -p "$out"
packages=()
res_dirs=()
for aar in "$T"/aars/"$kind"/*.aar; do
  dir=$T/aar-x/$kind/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (Debian's framework is Android 10).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_dirs+=(-S "$dir/res")
  fi
done
[ "$kind" = main ] || exit 0

gen=$T/generated-r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$gen" -F "$T/resources.ap_"
# The app's own R is src/main/java/com/example/staffcamera/R.java.
rm -f "$gen/com/example/staffcamera/R.java"
find "$gen" -name '*.java' > "$T/generated-r.list"
javac -nowarn -d "$out" @"$T/generated-r.list"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
