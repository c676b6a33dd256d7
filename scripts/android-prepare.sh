#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, resources kept
# for aapt) and makes R for the app and every library with Debian's aapt, plus target/resources.ap_
# for Robolectric.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes"
res_args=()
packages=(com.jalnetro.freshkbho)
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not know <id name="x"/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$package" ] && packages+=("$package")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package com.jalnetro.jalnetro \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Kotlin reads only the app's own R classes: library R packages in its Java sources hide their
# nested binary classes from it
rm -rf "$target/kotlin-r" && mkdir -p "$target/kotlin-r/com"
cp -r "$target/generated-sources/r/com/jalnetro" "$target/kotlin-r/com/"
