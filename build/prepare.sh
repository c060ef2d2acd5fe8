#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class
# path, runs Debian's aapt to make R (the app's and each library's) and the compiled resources, and
# writes BuildConfig. Arguments: target dir, generated-sources dir, DEBUG_MODE, FORCE_CRASHLYTICS_IN_DEBUG_MODE.
set -euo pipefail
target=$1 gen=$2 debug=$3 crashlytics=$4
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$target/aar
rm -rf "$aar_dir" "$gen"
mkdir -p "$aar_dir" "$gen/com/quaratec" "$target/classes" "$target/test-classes"

res_args=() packages=()
# unpack AAR ($1) into folder $2, its classes into $3
unpack() {
    mkdir -p "$2"
    unzip -q -o "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
    done
    rm -rf "$3/META-INF"
}
n=0
IFS=: read -r -a main_aars < "$target/aars.txt" || true
for aar in "${main_aars[@]}"; do
    n=$((n + 1)); dir=$aar_dir/$n-$(basename "$aar" .aar)
    unpack "$aar" "$dir" "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
IFS=: read -r -a test_aars < "$target/test-aars.txt" || true
for aar in "${test_aars[@]}"; do
    case ":$(cat "$target/aars.txt"):" in *":$aar:"*) continue ;; esac
    n=$((n + 1)); unpack "$aar" "$aar_dir/$n-$(basename "$aar" .aar)" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$gen" -F "$target/resources.ap_" \
    -S "$base/src/main/res" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"}

cat > "$gen/com/quaratec/BuildConfig.java" <<JAVA
package com.quaratec;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quaratec";
    public static final boolean DEBUG_MODE = $debug;
    public static final boolean FORCE_CRASHLYTICS_IN_DEBUG_MODE = $crashlytics;
}
JAVA
