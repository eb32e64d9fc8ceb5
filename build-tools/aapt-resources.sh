#!/bin/sh
# Unpacks the AARs that Maven copied to BUILD_DIR/aar-files (Maven can't put an AAR on the
# classpath): each into BUILD_DIR/aars/NAME, and its classes.jar (and libs/*.jar) into
# BUILD_DIR/classes, where both the compilers and the tests find them.
# Then builds the resource table that Robolectric loads, with Debian's aapt: the app's res/ first,
# then the unpacked AARs' res/ as overlays. It also writes the R classes of the libraries'
# packages; the app's own R.java is committed (its ids are pinned by res/values/public.xml), so
# the generated copy of it is dropped.
# Usage: aapt-resources.sh BUILD_DIR FRAMEWORK_RES_APK
set -e
build=$(cd "$1" && pwd)
framework="$2"
gen="$build/generated-sources/aapt"
mkdir -p "$build/classes"
for aar in "$build"/aar-files/*.aar; do
    dir="$build/aars/$(basename "$aar" .aar)"
    if [ -d "$dir" ] && [ "$dir" -nt "$aar" ]; then continue; fi
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$build/classes" && jar xf "$jar"); fi
    done
    rm -rf "$build/classes/META-INF/MANIFEST.MF"
    # Debian's aapt is aapt 1 with the framework of API 29: it doesn't know the short
    # <id name="x"/> form nor the attributes of later APIs, so those are left out.
    if [ -d "$dir/res" ]; then
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
    fi
done
res_args=""
packages=""
for dir in "$build"/aars/*/; do
    if [ -d "$dir/res" ]; then res_args="$res_args -S $dir/res"; fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then packages="$packages:$package"; fi
done
rm -rf "$gen"
mkdir -p "$gen"
# This aapt knows the framework of API 29: it gets the manifest without the API 31 attribute
# (Robolectric reads the real manifest).
mkdir -p "$build/aapt"
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$build/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$build/aapt/AndroidManifest.xml" -S src/main/res $res_args \
    -I "$framework" --custom-package com.example --extra-packages "${packages#:}" \
    -J "$gen" -F "$build/resources.ap_"
rm -f "$gen/com/example/R.java"
