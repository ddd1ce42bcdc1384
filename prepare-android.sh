#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs in target/aar on the class
# path (target/classes), makes R and the resource package with Debian's aapt, and points
# Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar/classes
for aar in target/aar/*.aar; do
  unzip -qo "$aar" classes.jar -d target/aar/tmp
  unzip -qo target/aar/tmp/classes.jar -d target/aar/classes
done
rm -rf target/aar/classes/META-INF
mkdir -p target/classes
cp -r target/aar/classes/. target/classes/
mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.cymedor.ironbody_clientes
PROPS
