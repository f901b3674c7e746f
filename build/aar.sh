#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths and
# makes R and the resource apk with Debian's aapt (see the README).
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    case $(basename "$aar") in
        androidx.*) out=$t/test-classes ;;
        *) out=$t/classes
           [ -d "$dir/res" ] && res+=(-S "$dir/res")
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)") ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.telderen.djfullbassnonstop2019
PROPS
