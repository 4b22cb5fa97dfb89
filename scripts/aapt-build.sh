#!/usr/bin/env bash
# Compiles the app's resources with those of its AARs (Debian's aapt), generates the R classes of
# the app and of every library package, puts the AARs' classes on the class path and writes the
# Robolectric test config. Called by Maven in generate-sources: basedir target app-package extra-packages
set -euo pipefail
base=$1; target=$2; pkg=$3; extra=$4
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar-dir classes-dir
  local out=$2 work=$target/aar-unpacked
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=$work/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
    fi
    mkdir -p "$out"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd "$out" && jar xf "$j")
    done
    rm -rf "$out"/META-INF/*.kotlin_module
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
    fi
    local p
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
  done
}

res_dirs=(); packages=()
unpack "$target/aars" "$target/classes"
lib_res=("${res_dirs[@]}"); lib_packages=("${packages[@]}")
res_dirs=(); packages=()
unpack "$target/test-aars" "$target/test-classes"

extras=$(IFS=:; echo "${lib_packages[*]}"):$extra
mkdir -p "$target/generated-sources/r" "$target/res-out"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${lib_res[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extras" \
  -F "$target/res-out/resources.ap_"

mkdir -p "$target/generated-test-config/com/android/tools"
cat > "$target/generated-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/res-out/resources.ap_
android_custom_package=$pkg
PROPS
