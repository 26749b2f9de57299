#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes on the class path, then runs aapt once
# to make every R class and the resource APK that Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$target/.." && pwd)"
aars="$target/aar"
gen="$target/generated-sources/r"
work="$target/aar-unpacked"
mkdir -p "$gen" "$work" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for aar in "$aars"/*/*.aar; do
  scope="$(basename "$(dirname "$aar")")"
  name="$(basename "$aar" .aar)"
  dir="$work/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ "$scope" = test ]; then out="$target/test-classes"; else out="$target/classes"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? = 11 ]; fi
  done
  if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra="$(IFS=:; echo "im.yon.yndroid:${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=im.yon.playtask
PROPS
# The android-all copy for the tests' plain class path: without android.os.Build (see pom.xml).
python3 - "$2" "$target/android-all-host.jar" <<'PY'
import sys, zipfile
with zipfile.ZipFile(sys.argv[1]) as src, zipfile.ZipFile(sys.argv[2], "w") as dst:
    for item in src.infolist():
        if not (item.filename == "android/os/Build.class" or item.filename.startswith("android/os/Build$")):
            dst.writestr(item, src.read(item.filename))
PY
