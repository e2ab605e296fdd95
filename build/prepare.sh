#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run in generate-sources:
# AAR classes onto the class path, the merged assets, aapt's R and resources.ap_,
# Robolectric's test_config.properties, and the JNI stand-ins of stubs/jni.
# Usage: prepare.sh FRAMEWORK_RES_APK JAVA_HOME
set -euo pipefail
framework_res=$1
java_home=$2
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
mkdir -p "$target/classes" "$target/aar-classes" "$target/generated-sources/r" "$target/native"

# 1. Maven puts no AAR on a class path: unpack each AAR's classes.jar into target/classes.
for aar in "$target"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-classes/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && "$java_home/bin/jar" xf "$aar" classes.jar)
        if [ -f "$dir/classes.jar" ]; then
            (cd "$target/classes" && "$java_home/bin/jar" xf "$dir/classes.jar")
        fi
    fi
done

# 2. The APK's assets: the main code's own, and the stand-in of the game's data.
rm -rf "$target/assets"
mkdir -p "$target/assets"
cp -r "$root/src/main/assets/." "$target/assets/"
if [ -d "$root/stubs/assets" ]; then
    cp -r "$root/stubs/assets/." "$target/assets/"
fi

# 3. Resources (with stubs/res, the local-testing language table): R for the manifest package and
#    com.privotix.unityplugin, and the resource APK.
aapt package -f -m \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" \
    -S "$root/stubs/res" --auto-add-overlay \
    -A "$target/assets" \
    -I "$framework_res" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages com.privotix.unityplugin

# 4. Robolectric's binary resource mode reads this from the class path.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.raldator.sweetopia
PROPS

# 5. The engine's native methods (stand-ins in stubs/jni), one library per C file.
for c in "$root"/stubs/jni/*.c; do
    [ -e "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
