#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AARs that copy-dependencies left in target/dependency:
# their classes go into target/classes, their res with the app's through Debian's aapt, which makes R
# for ru.pelvovia.app.client and every library package, and the resource APK that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res=(-S src/main/res) packages=()
for aar in $t/dependency/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt 1 takes an id only as <item type="id">; material's time-picker layouts, which the app doesn't
# use, hold forward @id references it rejects.
sed -i 's/<id name=/<item type="id" name=/' $t/aar/*/res/values/values.xml
rm -f $t/aar/material-*/res/layout*/material_[crt][aeil]*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
  --custom-package ru.pelvovia.app.client --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
