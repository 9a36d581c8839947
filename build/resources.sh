#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class paths and makes R and the binary resources that Robolectric loads,
# with Debian's aapt. Usage: bash build/resources.sh [output folder for R, default in target/]
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
gen=${1:-$t/generated-sources/r}
mkdir -p "$t/aar-classes" "$t/aar-test-classes" "$t/classes" "$t/test-classes/com/android/tools" "$gen"
res=()
pkgs=()
for aar in $(cd "$t/aar" && find . -name '*.aar' | sort); do
    # one folder per group and artifact: file names collide (runtime-1.1.1.aar twice)
    d="$t/aar-x/${aar%.aar}"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$t/aar/$aar" -d "$d"
        case "$aar" in
            ./androidx/test/*) out="$t/aar-test-classes" ;;
            *) out="$t/aar-classes" ;;
        esac
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
cp -r "$t/aar-classes/." "$t/classes/"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$gen" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.selledor.mylibman
PROPS
