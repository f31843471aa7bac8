#!/usr/bin/env bash
# Android's part of the Maven build (generate-sources), run from pom.xml:
# - unzips the AARs that Maven copied to target/aar: their classes.jar (and libs/*.jar) into
#   target/classes, so they are on the compile and test classpath; their res for aapt;
# - runs Debian's aapt over the manifest, the app's, Capacitor's and the AARs' res and the assets,
#   into target/resources.ap_ (the resource apk that Robolectric reads), and writes the R classes of
#   Capacitor's and the AARs' packages to target/generated-sources/r. The app's own R.java is
#   committed and its ids are pinned by src/main/res/values/public.xml;
# - writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf target/aar-x target/generated-sources/r target/assets
mkdir -p target/aar-x target/classes target/generated-sources/r target/assets
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"[[:space:]]*/>||g' \
    -e 's|[[:space:]]android:lStar="[^"]*"||g' {} +
  res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages+=":$pkg"
done

cp -r src/main/assets/. "$cap/assets/." target/assets/
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -I "$framework" \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package "${packages%%:*}" --extra-packages "${packages#*:}"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, dropped above: it reads the
# app attribute lStar, which stands for it.
find target/generated-sources/r -name R.java -exec sed -i \
  's|^\([[:space:]]*\)public static \(final \)\?int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static \2int ColorStateListItem_android_lStar = \3;|' {} +

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.welsarix.chofer
EOF
