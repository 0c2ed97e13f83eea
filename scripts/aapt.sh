#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources for aapt) and
# generates R for the app and each AAR package; run by Maven in generate-sources.
set -euo pipefail
mkdir -p target/generated-sources/r target/classes
res=() pkgs=(org.telegram.messenger)
for a in target/aar/*.aar; do
  x="$a.x"; mkdir -p "$x"
  (cd "$x" && unzip -qo "../$(basename "$a")" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f "$x/classes.jar" ] && (cd target/classes && unzip -qo "../../$x/classes.jar" -x "META-INF/*" 2>/dev/null || true)
  if [ -d "$x/res" ]; then
    # android:lStar (API 31) is missing from Debian's framework-res: drop the references to it
    find "$x/res" -name '*.xml' -exec sed -i '/name="android:lStar"/d' {} +
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
