#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs copied to target/aars, puts their classes into
# target/classes, makes R (app and libraries) and target/resources.ap_ with aapt, and takes the two
# page indicator classes that compile against this SDK out of the apklib.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/generated-sources/viewpagerindicator
res=()
packages=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
vpi=$T/apklib/viewpagerindicator
mkdir -p $vpi
unzip -qo $T/aars/com.viewpagerindicator.library-*.apklib -d $vpi
mkdir -p $T/generated-sources/viewpagerindicator/com/viewpagerindicator
cp $vpi/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
    $T/generated-sources/viewpagerindicator/com/viewpagerindicator/
res+=(-S $vpi/res)
packages+=(com.viewpagerindicator)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F $T/resources.ap_
