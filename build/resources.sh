#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts the unpacked AARs' classes on the class path and
# links the app's, the AARs' and Capacitor's resources with Debian's aapt into target/resources.ap_,
# with R classes for each library package (the app's own R is hand-written and stays).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
cap=node_modules/@capacitor/android/capacitor/src/main
gen=$out/generated-sources/r
rm -rf "$gen" "$out/assets"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/assets"

res=(-S src/main/res -S "$cap/res")
packages=(com.getcapacitor.android)
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # aapt 1 knows ids only in the <item type="id"> form, and Android 10's attributes only.
    find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/' -e 's|<attr name="android:lStar"/>||' {} +
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -s "$aar/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

cp -r src/main/assets/. "$cap/assets/." "$out/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A "$out/assets" -0 tflite -F "$out/resources.ap_" -J "$out"
# One R class a library package, all with the same ids; the first commit's hand-written R classes
# (the app's, androidx.viewpager's) stay in their place.
for package in "${packages[@]}"; do
  [ "$package" = androidx.viewpager ] && continue
  mkdir -p "$gen/${package//.//}"
  sed "s/^package .*;/package $package;/" "$out/R.java" > "$gen/${package//.//}/R.java"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_custom_package=com.prirora.app
PROPS
