#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the Android libraries that Maven copied to
# target/libs (their classes into target/classes, their res for aapt) and runs Debian's aapt, which
# makes the libraries' R classes and target/resources.ap_, the resources and assets Robolectric reads.
set -euo pipefail
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/assets $T/generated-sources/r
res=(-S src/main/res -S $CAP/res) pkgs=()
for f in $T/libs/*; do
  n=$(basename "$f"); d=$T/aar/${n%.*}
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $T/classes; continue; fi
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt v1 and the API 29 framework: old form of <id/>, no android:lStar, no -v31 and up.
  rm -rf "$d"/res/*-v3[1-9]
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/; /"android:lStar"/d' "$d/res/values/values.xml"
  res+=(-S "$d/res")
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core's code still reads the dropped android:lStar's index: give it lStar's.
sed -i 's/\(public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' $T/generated-sources/r/androidx/core/R.java
