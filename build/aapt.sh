#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs' classes onto the class paths and, with
# Debian's aapt, makes every R class and the resource apk that Robolectric reads.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
packages=jp.co.dranorix.habapp.main
resdirs=()
unpack() { # aar, class dir
  local dir=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither aapt2's <id name=""/> shorthand nor API 31's android:lStar
      grep -rl '<id name=\|android:lStar' "$dir/res" | xargs -r sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' || true
    fi
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  if [ "$2" = $T/classes ] && [ -d "$dir/res" ]; then
    resdirs+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
}
IFS=: read -ra main_aars < $T/aars.txt || true
for a in "${main_aars[@]}"; do unpack "$a" $T/classes; done
IFS=: read -ra test_aars < $T/test-aars.txt || true
for a in "${test_aars[@]}"; do
  [[ " ${main_aars[*]} " == *" $a "* ]] || unpack "$a" $T/test-classes
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" -I $FW --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=jp.co.dranorix.habapp
PROPS
