#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes where javac and surefire find
# them, and runs aapt over the app's res/ and the AARs' res/: R classes and target/resources.ap_.
set -euo pipefail
base=$1
out=$2
aar=$out/aar
mkdir -p "$out/classes" "$aar/test-classes" "$out/generated-sources/r"

unpack() { # $1 aar file, $2 folder its classes go to
    local dir=$aar/unpacked/$(basename "$1" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$2"
    fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$2"
        fi
    done
    rm -rf "$2/META-INF"
}

res_args=(-S "$base/src/main/res")
packages=()
for file in "$aar"/main/*.aar; do
    unpack "$file" "$out/classes"
    dir=$aar/unpacked/$(basename "$file" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for file in "$aar"/test/*.aar; do
    if [ ! -f "$aar/main/$(basename "$file")" ]; then
        unpack "$file" "$aar/test-classes"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -J "$out/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$out/resources.ap_"
