#!/usr/bin/env bash
# Unpacks the aar libraries that Maven copied to target/aars (their classes go on javac's and
# surefire's classpath through target/classes, androidx.test's through target/test-classes), then
# makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar
res_args=() packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    case "$name" in androidx.test*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        touch "$dir/.done"
    fi
    if [ "$classes" = $t/classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    "${assets[@]}" -J $t/generated-sources/r -F $t/launcher.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/launcher.ap_
android_custom_package=ru.caldebex.launcher
PROPS
