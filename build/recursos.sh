#!/usr/bin/env bash
# Android resources for the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes beside the app's (androidx.test ones beside
# the tests'), and has Debian's aapt make R for the app and each AAR with res/, plus the resource
# APK that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(); paquetes=()
for aar in $t/aars-main/*.aar $t/aars-test/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    case "$aar" in */aars-test/*) destino=$t/test-classes ;; *) destino=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$destino" -x 'META-INF/*'
    [ "$destino" = $t/classes ] && [ -d "$d/res" ] || continue
    # aapt1 refuses <id name="x"/>; the same id as <item type="id"> compiles.
    [ -f "$d/res/values/values.xml" ] &&
        sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
    -J $t/generated-sources/r -F $t/recursos.ap_
