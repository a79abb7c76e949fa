#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aars (classes into
# target/classes, test-scope ones into target/test-classes), makes R for the app, its libraries and every
# AAR package with Debian's aapt2, and writes Robolectric's test_config.properties.
set -euo pipefail
fw="$1"
t=target
rm -rf "$t/aar" "$t/res-flat" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/res-flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
links=()
packages=()
unpack() { # aar, classes dir
  local name d
  name=$(basename "$1" .aar)
  d="$t/aar/$name"
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$t/res-flat/$name.zip"
    links+=(-R "$t/res-flat/$name.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  return 0
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done
aapt2 compile --dir src/main/res -o "$t/res-flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}"):com.pelsavik.botsdk:myanmar.ananda.selfcare
aapt2 link -I "$fw" --manifest src/main/AndroidManifest.xml "${links[@]}" -R "$t/res-flat/app.zip" \
  --auto-add-overlay --extra-packages "$extra" --java "$t/generated-sources/r" -o "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.selsalix.amara
PROPS
