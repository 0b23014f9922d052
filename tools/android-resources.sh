#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the library AARs, puts their classes on the
# class paths, merges their manifests into the app's and compiles all resources into R with Debian's aapt.
# Usage: android-resources.sh <target dir> <main AARs a:b> <test AARs a:b> <merger class path> <framework-res.apk>
set -euo pipefail
target=$1 main_aars=$2 test_aars=$3 merger_cp=$4 framework=$5
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # <AAR list> <classes dir>
    local aar dir
    IFS=: read -ra list <<< "$1"
    for aar in "${list[@]}"; do
        [ -n "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        mkdir -p "$dir" "$2"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        # aapt 1 rejects <id name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        echo "$dir"
    done
}

mapfile -t main_dirs < <(unpack "$main_aars" "$target/classes")
unpack "$test_aars" "$target/test-classes" > /dev/null

libs=() res=() packages=()
for dir in "${main_dirs[@]}"; do
    [ -f "$dir/AndroidManifest.xml" ] && libs+=("$dir/AndroidManifest.xml")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        package=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ "$package" = androidx.cardview ] || packages+=("$package")
    fi
done

java -cp "$merger_cp" com.android.manifmerger.Merger --main "$base/src/main/AndroidManifest.xml" \
    --libs "$(IFS=:; echo "${libs[*]}")" --remove-tools-declarations --out "$target/AndroidManifest.xml" > /dev/null

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
