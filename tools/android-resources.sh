#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied into target/aars/main and
# target/aars/test, puts their classes.jar contents into target/classes and target/test-classes,
# then runs Debian's aapt to make R (the app's and each library's) and target/resources.ap_, the
# resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
res_args=()
packages=()
for scope in main test; do
    classes=$root/target/classes
    [ "$scope" = test ] && classes=$root/target/test-classes
    mkdir -p "$classes"
    for aar in target/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "target/aars/main/$name.aar" ] && continue
        dir=$root/target/aars/unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$root/$aar")
        [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
mkdir -p target/generated-sources/r src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
