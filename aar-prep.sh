#!/usr/bin/env bash
# Build step, run by Maven in generate-sources (exec-maven-plugin) right after maven-dependency-plugin
# copied the Google libraries (AARs and a few jars, listed by lock-android-deps.py) to
# target/android-libs/{main,test}. Makes them usable on the JVM:
#  1. unzips each AAR's classes.jar (+ libs/*.jar) and each plain jar into target/classes
#     (test-only ones: target/test-classes): that is how they reach the compile and test class paths;
#  2. aapt v1 links src/main/res with every library's res/ into target/resources.ap_ and writes the
#     libraries' R.java (androidx.core.R, androidx.compose.ui.R, ...) to target/generated-sources/aapt;
#     the app's own R.java stays hand-written: aapt's copy is checked against it (ids pinned by
#     res/values/public.xml), then dropped;
#  3. tells Robolectric where that resource apk is (com/android/tools/test_config.properties).
# Needs Debian's packages aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
GEN=$T/generated-sources/aapt
X=$T/android-libs/unpacked
command -v aapt >/dev/null && [ -f "$FW" ] ||
  { echo "aar-prep: needs aapt and $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# Start clean every build (everything in these is remade later in the same build; kotlinc
# recompiles all anyway), so a changed library version never leaves old classes behind.
rm -rf "$GEN" "$X" "$T/classes" "$T/test-classes"
mkdir -p "$GEN" "$X" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for f in "$T/android-libs/$scope"/*; do
    case "$f" in
      *.jar) unzip -qo "$f" -d "$out" ;;
      *.aar)
        d=$X/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
        done
        if [ -s "$d/R.txt" ]; then   # the library has resources, so its code uses its own R class
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
          if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        fi ;;
    esac
  done
done
find "$T/classes" "$T/test-classes" -name module-info.class -delete  # from multi-release jars
# copied again next build, so a dropped or changed library leaves nothing behind
rm -rf "$T/android-libs/main" "$T/android-libs/test"

# Library resources are written for aapt2 and newer frameworks; make them digestible for aapt v1
# and the API 29 framework-res.apk: the <id name=".."/> shorthand becomes <item type="id" .../>;
# android: attributes that framework lacks (android:lStar, API 31) become app attributes named
# android_X (R.styleable keeps its field names, the value is just never set) and style items
# setting them are dropped.
[ -s "$T/framework-attrs.txt" ] || aapt dump resources "$FW" |
  sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/framework-attrs.txt"
values=$(find "$X" -path '*/res/values*/*.xml')
if [ -n "$values" ]; then
  sedexp=(-e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g')
  for a in $(grep -ohE 'name="android:[A-Za-z0-9_]+"' $values | sed 's/.*android:\(.*\)"/\1/' | sort -u |
             comm -23 - "$T/framework-attrs.txt"); do
    echo "aar-prep: android:$a is newer than framework-res.apk; made it app attribute android_$a"
    sedexp+=(-e "s#<item name=\"android:$a\">[^<]*</item>##g"
             -e "s#<attr name=\"android:$a\" */>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g"
             -e "s#name=\"android:$a\"#name=\"android_$a\"#g")
  done
  sed -i "${sedexp[@]}" $values
fi

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd:)
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"

# Keep the hand-written app R.java: every id in it must be the id aapt gave.
ids() {  # R.java -> sorted "type.name=0x7f..." lines
  awk '/ class [A-Za-z_]+/ { for (i = 1; i < NF; i++) if ($i == "class") { c = $(i + 1); sub(/[^A-Za-z0-9_].*/, "", c) } }
       match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
         s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); split(s, kv, "=")
         print c "." kv[1] "=" tolower(kv[2]) }' "$1" | sort
}
app_r=${app_pkg//.//}/R.java
# The app's modules keep hand-written R classes (cbt, cbt.auth, updates, environment), one id space.
for hand in $(find src/main/java src/main/kotlin -name R.java 2>/dev/null); do
  bad=$(comm -23 <(ids "$hand") <(ids "$GEN/$app_r"))
  if [ -n "$bad" ]; then
    echo "aar-prep: $hand disagrees with aapt (pin these in res/values/public.xml):" >&2
    for b in $bad; do echo "  want $b, aapt: $(ids "$GEN/$app_r" | grep "^${b%%=*}=" || echo none)" >&2; done
    exit 1
  fi
done
rm "$GEN/$app_r"

# Robolectric 4.18.1 reads android_resource_apk, android_merged_manifest, android_custom_package;
# the apk alone suffices: its compiled AndroidManifest.xml gives package, activities, theme.
echo "android_resource_apk=$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
echo "aar-prep: $(ls "$X" | wc -l) AARs unpacked, R classes for ${#pkgs[@]} library packages"
