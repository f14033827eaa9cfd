#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes into the class output, and runs aapt over
# the app's resources and theirs: R classes into a generated-sources root, resources into an APK
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
aars=$1 classes=$2 gen=$3 target=$4
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in $(find "$aars" -name '*.aar' | sort); do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.obroria
PROPS
