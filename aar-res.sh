#!/usr/bin/env bash
# aar-res.sh BASEDIR — run by Maven (exec-maven-plugin, generate-sources) after
# dependency:build-classpath wrote target/aar-lists/main.txt and test.txt
# (':'-separated paths of every resolved AAR, in Maven's resolution order).
#  1. unpacks each AAR; its classes.jar and libs/*.jar go into target/classes
#     (test-scope AARs: target/test-classes);
#  2. runs aapt 1 once over the app's res + every AAR's res (app first = wins),
#     writing R.java for the app and for each AAR package that has resources,
#     and target/aar/resources.ap_ (resources.arsc + compiled xml + assets);
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$1"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W=target/aar
rm -rf "$W" target/generated-sources/r
mkdir -p "$W/unpacked" "$W/assets" target/generated-sources/r target/classes target/test-classes \
         target/generated-test-resources/aapt/com/android/tools
manifest=src/main/AndroidManifest.xml
res=(-S src/main/res)
pkgs=()
[ -d src/main/assets ] && cp -r src/main/assets/. "$W/assets/"

unpack() { # $1: file written by build-classpath, $2: where the classes go
  [ -s "$1" ] || return 0
  local aar d j p
  for aar in $(tr ':' ' ' < "$1"); do
    d="$W/unpacked/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue  # test.txt repeats the main AARs
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi  # META-INF/*.kotlin_module too
    done
    # an AAR whose R.txt is empty has no resources and its code uses no R class
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs+=("$p")
      if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
        res+=(-S "$d/res")
        # aapt2-only syntax that aapt 1 rejects (none of it in the versions pinned here):
        #  <id name="x"/> (lifecycle 2.3+, savedstate 1.1+) -> <item type="id" name="x"/>
        #  <attr format=".." name="android:x"/> (constraintlayout 2.0) -> <attr name="android:x"/>
        #  "@id/x" used before its "@+id/x" in a layout (material 1.4) -> "@+id/x"
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
          sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$W/assets/"
  done
  return 0
}
unpack target/aar-lists/main.txt target/classes
unpack target/aar-lists/test.txt target/test-classes

extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
start=$(date +%s%N)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$FRAMEWORK" "${res[@]}" -A "$W/assets" \
  -J target/generated-sources/r "${extra[@]}" \
  --output-text-symbols "$W" -F "$W/resources.ap_"
echo "aapt: $(( ${#res[@]} / 2 )) res folders, $(( ${#pkgs[@]} + 1 )) R classes, $(( ($(date +%s%N) - start) / 1000000 )) ms"

abs=$(pwd)
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > target/generated-test-resources/aapt/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$abs/$manifest
android_merged_resources=$abs/src/main/res
android_merged_assets=$abs/$W/assets
android_resource_apk=$abs/$W/resources.ap_
android_custom_package=$app_pkg
EOF
