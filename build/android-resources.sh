#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR dependencies on the class
# paths, compiles the app's res with the libraries' res through Debian's aapt (R sources and the
# resource package), and writes the config through which Robolectric finds them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case "$aar" in
    */test/*) [ -e "$t/aar/main/$name.aar" ] && continue; out="$t/test-classes" ;;
    *) out="$t/classes" ;;
  esac
  dir="$t/aar/unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  rm -rf "$out/META-INF"
  if [ "$out" = "$t/classes" ] && [ -d "$dir/res" ]; then
    # aapt 1 does not read <id name="x"/>; the same id written as an item it does.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.alrodor.android.taximeter
PROPS
