#!/bin/bash
# Unpacks the classes of the AARs copied to target/aar into target/classes and links all
# resources with aapt: R.java for the app and every library package into
# target/generated-sources/r, and target/android/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target A=target/android
rm -rf $A $T/generated-sources/r && mkdir -p $A $T/classes $T/generated-sources/r
pkgs=() res=()
for f in $T/aar/*.aar; do
  n=$(basename "$f" .aar) d=$A/$n
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name=".."/> in values and android:lStar (newer than its framework-res)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' -e '/name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $A/resources.ap_
