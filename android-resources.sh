#!/bin/sh
# Puts the AARs' classes on the class path and makes R and the resources apk with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=""; pkgs=""
for a in $T/aar/main/*.aar; do
  d=$T/aar/x/$(basename $a .aar)
  rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
for a in $T/aar/test/*.aar; do
  unzip -p $a classes.jar > $T/aar/t.jar
  unzip -qo $T/aar/t.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages ${pkgs#:} --custom-package com.fenrino.bt_scanner \
  -J $T/generated-sources/r -F $T/resources.ap_
