#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the AAR dependencies that
# maven-dependency-plugin copied, puts their classes on the class path, makes R classes and the
# resource table with aapt from src/main/res and the AARs' res, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages="ufo.module.setting:ufo.module.thumbnail:ufo.module.help:ufo.module.view:alranix.vtview"

unpack() { # unpack AAR_DIR CLASSES_DIR
    local aar
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        local jar
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ "$2" = "$target/classes" ]; then
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
            fi
            local pkg
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$pkg" ] && packages="$packages:$pkg"
        fi
    done
}

unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

aapt_package() {
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
        -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk "$@"
}
aapt_package --non-constant-id -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"
# The app's own R has constant ids, as an app module's does: its activities switch on them. The
# same resources give the same ids, so it matches the table made above.
mkdir -p "$target/r-app"
aapt_package -J "$target/r-app"
cp "$target/r-app/alranix/ufo/R.java" "$target/generated-sources/r/alranix/ufo/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=alranix.ufo
PROPS
