#!/usr/bin/env bash
# The Android part of the Maven build, run at generate-sources with JAVA_HOME as $1:
# - puts the classes of each AAR (copied into target/aars) into target/classes;
# - compiles src/main/res with the AARs' res/ into target/resources.ap_ (read by Robolectric)
#   and writes R.java for the app, its second R package and each AAR's own package;
# - builds the native library "eraser" into target/native.
set -euo pipefail
java_home=$1
packages=backgroundremover.erasertool.lasso.app
res=(-S src/main/res)
mkdir -p target/classes target/generated-sources/r target/native
for file in target/aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d target/classes
    fi
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$packages"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o target/native/liberaser.so src/main/cpp/eraser.c
