#!/usr/bin/env bash
# The Android steps Maven has no plugin for here, run by pom.xml before compiling:
# the Kotlin sources that compile so far (all but build/excluded.txt), the AARs' classes onto the class path, aapt for the R classes and the resource package,
# the display stand-in (stubs/display) and Robolectric's test config.
set -euo pipefail
framework_res=$1
out=$2
excluded=$3
rm -rf "$out/app-src" && mkdir -p "$out/app-src"
(cd src/main/java && find . -name '*.kt' | sed 's|^\./||' | grep -vxF -f <(grep -v '^#' "$excluded") \
  | xargs -r cp --parents -t "$out/app-src")
mkdir -p "$out/aar" "$out/aar-test" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"

for kind in aar aar-test; do
  for file in "$out/$kind-files"/*.aar; do
    name=$(basename "$file" .aar)
    rm -rf "${out:?}/$kind/$name" && unzip -qo "$file" -d "$out/$kind/$name"
  done
done
for jar in "$out"/aar/*/classes.jar "$out"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
done
for jar in "$out"/aar-test/*/classes.jar; do
  unzip -qo "$jar" -d "$out/test-classes"
done
find "$out/classes/META-INF" "$out/test-classes/META-INF" -type f ! -name "*.kotlin_module" -delete 2>/dev/null || true

res=() packages=(cn.renvofen.caeuicore m.mifan.acase m.mifan.ijklibrary com.fxtech.huncam)
for aar in "$out"/aar/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework_res" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"

python3 build/unshade.py "$out/kotlin-plugins/kotlin-android-extensions.jar" "$out/kotlin-plugins/android-extensions.jar"

if [ -f stubs/display/display.c ]; then
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/native/libdisplay.so" stubs/display/display.c
fi

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=cn.renvofen.acase
PROPS
