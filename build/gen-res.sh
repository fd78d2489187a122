#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files/ into target/aars/<name>/
# and turns them into
#  - their classes (classes.jar + libs/*.jar) extracted into target/classes (so they are on
#    kotlinc/javac/surefire class paths),
#  - one aapt (v1) run over app res + every library res -> R.java for the app and every
#    library package, and target/resources.ap_ (binary resources apk for Robolectric),
#  - com/android/tools/test_config.properties on the test class path.
# Usage: gen-res.sh <project basedir> <app package>
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
APP_PKG=$2
T=$B/target
AARS=$T/aars
GEN=$T/generated-sources/r
CLS=$T/classes
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # jar destdir
  if command -v unzip >/dev/null; then unzip -q -o "$1" -x 'META-INF/MANIFEST.MF' -d "$2" || [ $? = 11 ]
  else (cd "$2" && jar xf "$1"); fi
}

mkdir -p "$CLS" "$GEN"
rm -rf "$AARS"; mkdir -p "$AARS"
for a in "$T"/aar-files/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$AARS/$n"; extract "$a" "$AARS/$n"
done
S_ARGS=()
PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$CLS"
  for l in "$d"/libs/*.jar; do [ -f "$l" ] && extract "$l" "$CLS"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 compatibility fixes for res compiled for aapt2:
    #  <id name="x"/>  -> <item type="id" name="x"/>
    #  <attr format=".." name="android:x"/> in styleables -> no format (v1: "already defined")
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    #  forward references "@id/x" in layouts -> "@+id/x"
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    S_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
A_ARGS=(); [ -d "$B/src/main/assets" ] && A_ARGS=(-A "$B/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$B/src/main/res" "${S_ARGS[@]}" \
  "${A_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "gen-res: ${#PKGS[@]} library packages, R.java in $GEN, apk $T/resources.ap_"
