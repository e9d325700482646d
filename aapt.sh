#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes on the class path, compiles all resources with Debian's aapt into R classes and
# target/resources.ap_, and writes Robolectric's test_config.properties.
set -e
t=$PWD/target cap=node_modules/@capacitor gen=target/generated-sources/android
rm -rf target/aar target/assets $gen; mkdir -p target/aar target/assets $gen/com/capacitorjs/plugins/camera target/classes target/test-classes/com/android/tools
cp $cap/camera/android/src/main/java/com/capacitorjs/plugins/camera/{ExifWrapper,ImageUtils}.java $gen/com/capacitorjs/plugins/camera/
cp -r $cap/android/capacitor/src/main/assets/. src/main/assets/. target/assets/
res=(-S src/main/res -S $cap/android/capacitor/src/main/res) pkgs=com.getcapacitor.android
for aar in target/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=target/aar/$(basename "$aar" .aar) out=target/classes
  [ "$scope" = test ] && out=target/test-classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  if [ "$scope" != test ] && [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res") pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $gen -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixdelix.mengmengwo\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
