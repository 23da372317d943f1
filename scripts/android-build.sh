#!/usr/bin/env bash
# Maven has no Android plugin here: this unpacks the AARs' classes onto the class paths and packages
# the app's resources with Debian's aapt, so that R classes exist and Robolectric finds the resources.
#   main: target/aar/main/*.aar -> target/classes, aapt -> target/tempo.ap_ and target/generated-sources/r
#   test: target/aar/test/*.aar -> target/test-classes, plus Robolectric's test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # $1 aar folder, $2 class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    out=$target/aar-x/$name
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}

case "$1" in
main)
  unpack_classes "$target/aar/main" "$target/classes"
  res_args=() packages=()
  for aar in "$target"/aar/main/*.aar; do
    out=$target/aar-x/$(basename "$aar" .aar)
    if [ -d "$out/res" ]; then
      # aapt v1 reads neither aapt2's <id name=.../> form nor attributes newer than API 29.
      find "$out/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$out/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
  gen=$target/generated-sources/r
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -A src/main/assets -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/tempo.ap_"
  # The app's own R.java is kept in src/main/java with its fixed ids (res/values/public.xml).
  rm -f "$gen/dev/mimetix/tempo/R.java"
  ;;
test)
  unpack_classes "$target/aar/test" "$target/test-classes"
  mkdir -p "$target/test-classes/com/android/tools"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/tempo.ap_
android_custom_package=dev.mimetix.tempo
PROPS
  ;;
esac
