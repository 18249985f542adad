#!/usr/bin/env bash
# Android build step that Maven has no plugin for: unpacks the AARs that copy-dependencies put
# in target/aar, puts their classes.jar on the class path (main AARs into target/classes, the
# test-only ones into target/aar/test-classes, which surefire adds), and compiles src/main/res
# with every AAR's res/ through Debian's aapt into R classes and a resource apk that Robolectric
# loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
for scope in main test; do
    for aar in $t/aar/$scope/*.aar; do
        d=$t/aar/x/$(basename "$aar" .aar)
        if [ $scope = test ] && [ -d "$d" ]; then
            continue
        fi
        rm -rf "$d"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        out=$t/classes
        [ $scope = test ] && out=$t/aar/test-classes
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
        if [ $scope = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.kuotagrosir.v2.pro1
PROPS
