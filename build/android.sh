#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for here: unpacks the androidx AARs onto the class paths,
# builds the resource apk with Debian's aapt, compiles the libraries' R classes, and points Robolectric at the result.
# Called by pom.xml in generate-sources (main) and generate-test-sources (test).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of AARs, $2 = classes dir, $3 = folder to unzip each AAR into
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$3/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      # aapt2's short forms that Debian's aapt does not read.
      for v in "$d"/res/values*/*.xml; do
        [ -e "$v" ] || continue
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' "$v"
      done
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qq -o "$j" -d "$2"
    done
  done
  return 0
}

case "${1:-main}" in
main)
  # The app's classes are built fresh, so that none of a file now left out lingers from an earlier build.
  rm -rf "$t/classes/com/cyremex"
  unpack "$t/aars/main" "$t/classes" "$t/aars-x/main"
  res=(); pkgs=()
  for d in "$t"/aars-x/main/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  done
  gen="$t/r-gen"; rm -rf "$gen"; mkdir -p "$gen"
  assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
  appres=(); [ -d "$root/src/main/res" ] && appres=(-S "$root/src/main/res")
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
    "${appres[@]}" "${res[@]}" -I "$fw" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" -J "$gen" -F "$t/resources.apk"
  # The app ships its own R.java with fixed ids; aapt's copy of it is left out.
  rm -f "$gen/com/cyremex/callvault/R.java"
  find "$gen" -name R.java > "$t/r-files.txt"
  javac -nowarn -d "$t/classes" @"$t/r-files.txt"
  ;;
test)
  unpack "$t/aars/test" "$t/test-classes" "$t/aars-x/test"
  mkdir -p "$t/test-classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyremex.callvault\n' \
    "$root/src/main/AndroidManifest.xml" "$t/resources.apk" > "$t/test-classes/com/android/tools/test_config.properties"
  ;;
esac
