#!/bin/sh
# Run by Maven at generate-sources, from the project folder:
# 1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path);
# 2. builds the resource APK with Debian's aapt, and Glide's R class (the committed R.java files stay as they are);
# 3. tells Robolectric where the manifest and the resource APK lie.
set -e
base=$(pwd)
target=$base/target
mkdir -p "$target/classes" "$target/aar-x" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aars/*.aar; do
    dir=$target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    -S "$target"/aar-x/glide-*/res -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" --custom-package com.bumptech.glide
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lannedex.mall
PROPS
