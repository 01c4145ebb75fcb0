#!/bin/sh
# Turns the support AARs that Maven copied into target/aar/{main,test} into what the build uses:
# each AAR's classes on the class path (main ones in target/classes, test ones in
# target/test-classes), R for the app and for each AAR that has resources, one resource apk with
# the assets, and Robolectric's test_config.properties pointing at that apk.
set -e
top=$(pwd)
t=$top/target
S=
P=
for a in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  case $a in "$t"/aar/main/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
  mkdir -p "$out"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "${P#:}" -F "$t/app-res.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/app-res.apk" \
  "$top/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
