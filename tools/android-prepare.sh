#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#   android-prepare.sh <basedir> <build dir> <framework-res.apk>
# 1. unzips every AAR copied by maven-dependency-plugin (target/aar-files/{main,test})
#    and merges classes.jar + libs/*.jar into target/classes (main) / target/test-classes (test);
# 2. compiles app + library resources with Debian's aapt into target/resources.ap_
#    (what Robolectric loads via test_config.properties) and generates library R classes;
# 3. checks that aapt's ids for the app package match the hand-written R.java (decimal ids), then drops aapt's app R.
# Needs: aapt, android-framework-res, unzip (apt-get install aapt android-framework-res unzip).
set -euo pipefail
BASE=$1
T=$2
FW=$3
GEN=$T/generated-sources/r

rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN"

# framework-res.apk is API 29: android: attrs it lacks (e.g. android:lStar, API 31) must be dropped.
FW_ATTRS=$T/aar/framework-attrs.txt
aapt dump resources "$FW" | grep -oE ' android:attr/[A-Za-z0-9_]+:' | sed -E 's#.*/##; s#:$##' | sort -u > "$FW_ATTRS"
DROPPED=()

for scope in main test; do
  if [ "$scope" = main ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$d/res" | sed -E 's#.*android:##; s#"##' | sort -u); do
        if ! grep -qx "$a" "$FW_ATTRS"; then
          echo "dropping <attr name=\"android:$a\"/> (not in API-29 framework-res) from $(basename "$d")"
          grep -rlE "<attr name=\"android:$a\"" "$d/res" | xargs sed -i -E "/<attr name=\"android:$a\"[^>]*\/>/d"
          DROPPED+=("$a")
        fi
      done
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  done
done

# Minimal "manifest merge" for Robolectric (it reads activities etc. from the manifest compiled INTO resources.ap_,
# so aapt must get the merged manifest): main manifest + the <application> children of test AARs
# (ui-test-manifest declares androidx.activity.ComponentActivity, needed by createComposeRule()).
mkdir -p "$T/test-manifest"
{
  # foregroundServiceType="specialUse" is API 34: the API-29 framework-res cannot name it.
  sed '/<\/application>/,$d; s/ android:foregroundServiceType="specialUse"//' "$BASE/src/main/AndroidManifest.xml"
  for m in "$T"/aar/test/*/AndroidManifest.xml; do
    awk '/<\/application>/{f=0} f{print} /<application>/{f=1}' "$m"
  done
  sed -n '/<\/application>/,$p' "$BASE/src/main/AndroidManifest.xml"
} > "$T/test-manifest/AndroidManifest.xml"

# Resource dirs: app first (highest priority), then every AAR with a non-empty res/.
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aar/main/* "$T"/aar/test/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # R classes only for main libraries that declare resources (R.txt non-empty).
  if [ -s "$d/R.txt" ] && [[ $d == "$T/aar/main/"* ]]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

echo "aapt: $((${#RES_ARGS[@]} / 2)) res dirs, R for: $EXTRA"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/test-manifest/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"

# Library code may still read R.styleable.X_android_<dropped>; alias it to the app-namespace twin
# X_<dropped> when one exists (core's ColorStateListItem_android_lStar -> ColorStateListItem_lStar).
for a in ${DROPPED[@]+"${DROPPED[@]}"}; do
  find "$GEN" -name R.java -exec sed -i -E "s#^([[:space:]]*)public static int ([A-Za-z0-9_]+)_$a *= *([0-9]+);#&\n\1public static int \2_android_$a=\3;#" {} +
done

# Hand-written R must agree with aapt (public.xml pins the ids); keep aapt's copy for reference only.
APP_R=$GEN/net/zalnevel/android/R.java
HAND_R=$BASE/src/main/java/net/zalnevel/android/R.java
grep -oE 'int [A-Za-z0-9_]+ *= *[0-9]+' "$HAND_R" | sed -E 's/int ([A-Za-z0-9_]+) *= *([0-9]+)/\1 \2/' | while read -r name id; do
  hex=$(printf '0x%08x' "$id")
  if ! grep -q "int $name=$hex;" "$APP_R"; then
    echo "R.java mismatch: hand-written $name=$hex not in aapt output" >&2
    exit 1
  fi
done
mv "$APP_R" "$T/aapt-generated-app-R.java.txt"

