#!/bin/sh
# Runs during generate-sources: unpacks the copied AARs, puts their classes on the class path (target/classes),
# makes R.java for the app and the libraries' packages with Debian's aapt, and the resource APK
# that Robolectric's binary resource mode reads (named in com/android/tools/test_config.properties).
set -e
BASE=$(pwd)
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES="-S src/main/res"
PKGS=""
for file in "$T"/aars/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && unzip -qo "$file")
    # Debian's aapt knows ids only in the <item type="id"> form, and its framework (API 29) has no
    # android:lStar: a local attr of the same field name stands in, never set, as below API 31.
    [ -d "$aar"res ] && find "$aar"res -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$T/classes" && unzip -qo "$jar" -x 'META-INF/*')
    done
    [ -d "$aar"res ] && RES="$RES -S $aar/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
    [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "${PKGS#:}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.taldano.altitude
PROPS
