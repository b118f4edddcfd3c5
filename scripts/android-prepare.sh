#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven can't put an AAR's classes on a classpath, so this
# unpacks each AAR listed by dependency:build-classpath: its classes into target/classes, its
# resources and manifest under target/aar/. aapt then makes R for this library and for every AAR,
# and the resource package that Robolectric reads through test_config.properties.
set -euo pipefail
list=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/aapt"
res_args=()
packages=()
# The list file has no trailing newline.
IFS=: read -r -a aars < "$list" || true
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
            { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | xargs -r sed -i -E \
                -e 's#<id name="([^"]+)"( )?/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
        fi
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

manifest="$base/src/main/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=evvirel.commons
EOF
