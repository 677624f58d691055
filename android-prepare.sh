#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin copied to target/aars/<scope>, merges their jars into the class
# directories, makes R with Debian's aapt from the app's res/ and the AARs' res/, and tells
# Robolectric where the app's manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar

if [ ! -f $T/aar/.done ]; then
  for scope in compile test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for a in $T/aars/$scope/*.aar; do
      [ -e "$a" ] || continue
      d=$T/aar/$(basename "$a" .aar)
      rm -rf "$d"; unzip -q -o "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d $out
      done
      # Debian's aapt 1 rejects some newer resource forms: bare <id/> items, lStar, system colours
      # and the values-v30+ folders.
      if [ -d "$d/res" ]; then
        rm -rf "$d"/res/values-v3[0-9]* "$d"/res/values-v[4-9][0-9]*
        find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
          -e '/android:lStar|@android:[a-z]+\/system_/d'
      fi
    done
  done
  touch $T/aar/.done
fi

res=(); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)

cfg=$T/test-classes/com/android/tools
mkdir -p $cfg
cat > $cfg/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=pl.dalralor.szept
CFG
