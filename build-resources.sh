#!/bin/bash
# Does the Android build's part for Maven: unpacks the AARs' classes onto the class paths, compiles
# the resources with Debian's aapt into R.java and a resource apk, and tells Robolectric where the
# manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/unpacked"
unpack() { # aar, classes dir
    unzip -qo "$1" classes.jar -d "$t/aar/unpacked/x"
    unzip -qo "$t/aar/unpacked/x/classes.jar" -d "$2"
}
for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do unpack "$aar" "$t/test-classes"; done
rm -rf "$t/aar/unpacked/appcompat" && unzip -qo "$t"/aar/main/appcompat-v7-*.aar 'res/*' -d "$t/aar/unpacked/appcompat"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$t/aar/unpacked/appcompat/res" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages android.support.v7.appcompat -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=dc.iptv
END
