#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the main and test
# class paths, and links the app's resources with theirs through Debian's aapt: that makes R
# (the app's and the libraries') and the resource package that Robolectric loads.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=()
for kind in main test; do
    dest=$t/classes
    [ $kind = test ] && dest=$t/test-classes
    for a in $t/aars/$kind/*.aar; do
        d=$t/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'; fi
        if [ $kind = main ] && [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    done
done
# aapt 10 does not know <id name="..."/>.
grep -rlZ '<id name=' $t/aar | xargs -0 -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'

aapt package -f -m --auto-add-overlay --non-constant-id \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
    -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=jp.co.seldalia.KamihimeBrowser
END
