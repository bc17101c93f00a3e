#!/usr/bin/env bash
# Android resource step for a plain Maven build (no Android SDK, no Gradle).
# Run by exec-maven-plugin at generate-sources:  bash build-res.sh <build dir>
# Expects maven-dependency-plugin to have copied every AAR dependency to
# <build dir>/aar/<scope>/*.aar (useSubDirectoryPerScope).
#  1. unpacks each AAR; its classes.jar goes into target/classes (compile/runtime
#     scope) or target/test-classes (test scope), so javac and surefire see it;
#  2. runs aapt over the app's res/ + every main AAR's res/, writing R.java for the
#     app and for each AAR package, and the compiled resources as resources.ap_;
#     (aapt's Manifest.java for the app is dropped: the hand-written one stays);
#  3. writes com/android/tools/test_config.properties for Robolectric;
#  4. deletes org/apache/http/** from the android-all copy Robolectric runs on
#     (<build dir>/robolectric-deps): android-all 15 ships a partial, older copy of a
#     dozen org.apache.http classes that would shadow httpclient 4.5's inside the sandbox.
set -euo pipefail

target=${1:-target}
manifest=src/main/AndroidManifest.xml
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}
gen=$target/generated-sources/r
apk=$target/resources.ap_
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)

for tool in "$aapt" unzip zip; do
  command -v "$tool" >/dev/null || { echo "build-res.sh: '$tool' not found (apt-get install aapt unzip zip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "build-res.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

res_args=(-S src/main/res)
extra_pkgs=()
mkdir -p "$target/classes" "$target/test-classes" "$target/tmp"
for aar in "$target"/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case $scope in
    compile|runtime) classes_out=$target/classes ;;
    test)            classes_out=$target/test-classes ;;
    *)               continue ;;   # provided/system AARs: not ours to bundle
  esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$dir/classes" && rm -f "$dir/classes/META-INF/MANIFEST.MF"
    cp -R "$dir/classes/." "$classes_out/"
  fi
  if [ "$classes_out" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res_args+=(-S "$dir/res")
    extra_pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)
extra_args=()
[ ${#extra_pkgs[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")")

rm -rf "$gen" && mkdir -p "$gen"
# (ABS's PNGs make libpng warn "iCCP: known incorrect sRGB profile": harmless, filtered out)
if ! "$aapt" package -f -m --auto-add-overlay "${extra_args[@]}" \
     -M "$manifest" "${res_args[@]}" "${assets_args[@]}" \
     -I "$framework" -J "$gen" -F "$apk" 2>"$target/aapt.log"; then
  cat "$target/aapt.log" >&2; exit 1
fi
# the app's own hand-written Manifest.java (permission names) is the only copy
rm -f "$gen/${pkg//.//}/Manifest.java"
grep -v 'libpng warning: iCCP: known incorrect sRGB profile' "$target/aapt.log" >&2 || true

props=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
abs() { (cd "$(dirname "$1")" && echo "$PWD/$(basename "$1")"); }
cat > "$props" <<PROPS
android_merged_manifest=$(abs "$manifest")
android_resource_apk=$(abs "$apk")
android_custom_package=$pkg
PROPS
for jar in "$target"/robolectric-deps/android-all-*.jar; do
  [ -e "$jar" ] || continue
  if unzip -l "$jar" 'org/apache/http/*' >/dev/null 2>&1; then zip -q -d "$jar" 'org/apache/http/*'; fi
done

echo "build-res.sh: R.java for $pkg ${extra_pkgs[*]:-}; resources in $apk"
